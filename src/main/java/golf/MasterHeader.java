/*
 * Holds the top-level file header: format version, pack build, device type, a timestamp, a short
 * description, the pack count, a metadata pointer and the list of pack pointers. Pack pointers are
 * appended through addPackPointer and read back through a read-only view, while the other values
 * come in through setters. toString renders everything on CRLF-separated lines and turns the
 * timestamp into a date.
 */
package golf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MasterHeader extends OffsetRecord {
    private String deviceType;
    private String formatVersion;
    private int metadataPointer;
    private int numberOfPacks;
    private String packBuild;
    /**
     * Grows only through addPackPointer; numberOfPacks is set separately and is not checked
     * against this list's size.
     */
    private List<Long> packPointers = new ArrayList<>();
    private String shortDescription;
    /**
     * Read as seconds: toString multiplies it by 1000 because Date takes milliseconds since the
     * epoch.
     */
    private long timestamp;

    public MasterHeader(long offset) {
        super(offset);
    }

    public void addPackPointer(long pointer) {
        this.packPointers.add(pointer);
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public int getMetadataPointer() {
        return this.metadataPointer;
    }

    public int getNumberOfPacks() {
        return this.numberOfPacks;
    }

    public String getPackBuild() {
        return this.packBuild;
    }

    /**
     * Returns a read-only view, so add or remove on it throws UnsupportedOperationException, yet
     * callers still see pointers appended later through addPackPointer.
     */
    public List<Long> getPackPointers() {
        return Collections.unmodifiableList(this.packPointers);
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setMetadataPointer(int metadataPointer) {
        this.metadataPointer = metadataPointer;
    }

    public void setNumberOfPacks(int numberOfPacks) {
        this.numberOfPacks = numberOfPacks;
    }

    public void setPackBuild(String packBuild) {
        this.packBuild = packBuild;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        String date = new Date(this.timestamp * 1000).toString();
        StringBuilder sb = new StringBuilder();
        sb.append("MasterHeader").append("\r\n").append("{");
        sb.append("\r\n").append("FormatVersion='").append(this.formatVersion).append("',");
        sb.append("\r\n").append("PackBuild='").append(this.packBuild).append("',");
        sb.append("\r\n").append("DeviceType='").append(this.deviceType).append("',");
        sb.append("\r\n").append("Timestamp=").append(date).append(",");
        sb.append("\r\n").append("ShortDescription='").append(this.shortDescription).append("',");
        sb.append("\r\n").append("NumberPacks=").append(this.numberOfPacks).append(",");
        sb.append("\r\n").append("MetadataPointer=").append(this.metadataPointer);
        sb.append("\r\n").append("Pack Pointers: ").append(Arrays.toString(this.packPointers.toArray()));
        sb.append("\r\n").append("}");
        return sb.toString();
    }
}
