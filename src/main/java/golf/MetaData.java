/*
 * Holds the metadata block's layout values: pointers to the data, lookup, region and
 * target-description areas, with the counts and lengths that go with the region and
 * target-description tables. Setters fill every field. Getters expose only the target-description
 * values, the region length and the lookup pointer, and toString prints a subset.
 */
package golf;

public final class MetaData extends OffsetRecord {
    private long dataPointer;
    private long lookupPointer;
    private int regionCount;
    private int regionLength;
    private int regionLocalCount;
    private long regionPointer;
    private int targetDescrCount;
    private int targetDescrLength;
    private long targetDescrPointer;

    /**
     * The offset goes to the OffsetRecord constructor; every other field stays zero until its
     * setter runs.
     */
    public MetaData(long offset) {
        super(offset);
    }

    public int getTargetDescrCount() {
        return this.targetDescrCount;
    }

    public int getRegionLength() {
        return this.regionLength;
    }

    public int getTargetDescrLength() {
        return this.targetDescrLength;
    }

    public long getTargetDescrPointer() {
        return this.targetDescrPointer;
    }

    public long getLookupPointer() {
        return this.lookupPointer;
    }

    public void setDataPointer(long dataPointer) {
        this.dataPointer = dataPointer;
    }

    public void setRegionLocalCount(int regionLocalCount) {
        this.regionLocalCount = regionLocalCount;
    }

    public void setRegionCount(int regionCount) {
        this.regionCount = regionCount;
    }

    public void setTargetDescrCount(int targetDescrCount) {
        this.targetDescrCount = targetDescrCount;
    }

    public void setRegionLength(int regionLength) {
        this.regionLength = regionLength;
    }

    public void setRegionPointer(long regionPointer) {
        this.regionPointer = regionPointer;
    }

    public void setTargetDescrLength(int targetDescrLength) {
        this.targetDescrLength = targetDescrLength;
    }

    public void setTargetDescrPointer(long targetDescrPointer) {
        this.targetDescrPointer = targetDescrPointer;
    }

    public void setLookupPointer(long lookupPointer) {
        this.lookupPointer = lookupPointer;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only the header and closing brace use CRLF, while the field lines in between end with a
        // bare newline; the lookup pointer, data pointer and region length are left out of the
        // output.
        sb.append("MetaData").append("\r\n").append("{").append("\r\n");
        sb.append("Number Of Target Descriptions=").append(this.targetDescrCount).append("\n");
        sb.append("Target Description Length=").append(this.targetDescrLength).append("\n");
        sb.append("Target Description Pointer=").append(this.targetDescrPointer).append("\n");
        sb.append("Number Of Regions=").append(this.regionCount).append("\n");
        sb.append("Number Of Region Locals=").append(this.regionLocalCount).append("\n");
        sb.append("Region Pointer=").append(this.regionPointer);
        sb.append("\r\n").append("}");
        return sb.toString();
    }
}
