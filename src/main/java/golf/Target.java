/*
 * Holds one target read at a given offset: a type code, latitude and longitude, and a description
 * with its own offset. A static table, built once when the class loads, maps type codes to display
 * labels.
 */
package golf;

import java.util.HashMap;

public final class Target extends OffsetRecord {
    /**
     * Keyed by Byte, so a lookup must pass a Byte: get with an Integer such as 5 finds nothing,
     * because Integer.valueOf(5) never equals Byte.valueOf(5). Codes 41 to 56, 58, 59, anything
     * above 61 and all negatives have no label, and get returns null for them.
     */
    private static final HashMap<Byte, String> targetTypes = new HashMap<>();
    /**
     * Starts as an empty string rather than null, so toString prints Description='' for a target
     * whose text was never set.
     */
    private String description = "";
    /**
     * Kept apart from the record offset given to the constructor; it is only stored, returned and
     * printed here.
     */
    private int descriptionOffset;
    private double latitude;
    private double longitude;
    /**
     * A signed byte, so codes above 127 read back negative and match no table key.
     */
    private byte targetType;

    static {
        targetTypes.put(Byte.valueOf((byte) 0), "Center of Green");
        targetTypes.put(Byte.valueOf((byte) 1), "Green");
        targetTypes.put(Byte.valueOf((byte) 2), "Zone");
        targetTypes.put(Byte.valueOf((byte) 3), "LayUp to");
        targetTypes.put(Byte.valueOf((byte) 4), "Fairway Target");
        targetTypes.put(Byte.valueOf((byte) 5), "End of Fairway");
        targetTypes.put(Byte.valueOf((byte) 6), "Bunker Rt");
        targetTypes.put(Byte.valueOf((byte) 7), "Bunker Rt Carry");
        targetTypes.put(Byte.valueOf((byte) 8), "Bunker Lt");
        targetTypes.put(Byte.valueOf((byte) 9), "Bunker Lt Carry");
        targetTypes.put(Byte.valueOf((byte) 10), "In Fairway");
        targetTypes.put(Byte.valueOf((byte) 11), "Bunker");
        targetTypes.put(Byte.valueOf((byte) 12), "Marker");
        targetTypes.put(Byte.valueOf((byte) 13), "Water");
        targetTypes.put(Byte.valueOf((byte) 14), "Water Carry");
        targetTypes.put(Byte.valueOf((byte) 15), "Creek");
        targetTypes.put(Byte.valueOf((byte) 16), "Ditch");
        targetTypes.put(Byte.valueOf((byte) 17), "Mound");
        targetTypes.put(Byte.valueOf((byte) 18), "Up Slope");
        targetTypes.put(Byte.valueOf((byte) 19), "Down Slope");
        targetTypes.put(Byte.valueOf((byte) 20), "Tree");
        targetTypes.put(Byte.valueOf((byte) 21), "To");
        targetTypes.put(Byte.valueOf((byte) 22), "SMark");
        targetTypes.put(Byte.valueOf((byte) 23), "SMark 2");
        targetTypes.put(Byte.valueOf((byte) 24), "SMark 3");
        targetTypes.put(Byte.valueOf((byte) 25), "SMark 4");
        targetTypes.put(Byte.valueOf((byte) 26), "SMark 5");
        targetTypes.put(Byte.valueOf((byte) 27), "SMark 6");
        targetTypes.put(Byte.valueOf((byte) 28), "SMark 7");
        targetTypes.put(Byte.valueOf((byte) 29), "SMark 8");
        targetTypes.put(Byte.valueOf((byte) 30), "SMark 9");
        targetTypes.put(Byte.valueOf((byte) 31), "Hazard");
        targetTypes.put(Byte.valueOf((byte) 32), "Out Bounds");
        targetTypes.put(Byte.valueOf((byte) 32), "Out Bounds");
        targetTypes.put(Byte.valueOf((byte) 33), "R1");
        targetTypes.put(Byte.valueOf((byte) 34), "R2");
        targetTypes.put(Byte.valueOf((byte) 35), "R3");
        targetTypes.put(Byte.valueOf((byte) 36), "R4");
        targetTypes.put(Byte.valueOf((byte) 37), "R5");
        targetTypes.put(Byte.valueOf((byte) 38), "R6");
        targetTypes.put(Byte.valueOf((byte) 39), "R7");
        targetTypes.put(Byte.valueOf((byte) 40), "Unused");
        targetTypes.put(Byte.valueOf((byte) 57), "Tee");
        targetTypes.put(Byte.valueOf((byte) 60), "Calculated Layup");
        targetTypes.put(Byte.valueOf((byte) 61), "BkCut");
    }

    /**
     * Only the record offset is set here; type, coordinates and description offset stay zero, and
     * the description stays empty, until their setters run.
     */
    public Target(long offset) {
        super(offset);
    }

    public int getDescriptionOffset() {
        return this.descriptionOffset;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public byte getTargetType() {
        return this.targetType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionOffset(int descriptionOffset) {
        this.descriptionOffset = descriptionOffset;
    }

    /**
     * Takes the value as given, with no scaling, unlike PackHeader's bound setters, which divide
     * an int by 1,000,000.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTargetType(byte targetType) {
        this.targetType = targetType;
    }

    @Override
    public String toString() {
        // Prints the raw type code, not its label from the table.
        return "Target {TargetType=" + this.targetType + ", Latitude=" + this.latitude + ", Longitude=" + this.longitude + ", DescriptionOffset=" + this.descriptionOffset + ", Description='" + this.description + "'}";
    }
}
