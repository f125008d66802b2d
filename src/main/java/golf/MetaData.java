package golf;

/**
 * Metadata record read at the given offset. dataPointer, regionCount, regionLocalCount and
 * regionPointer have setters only, and toString leaves out dataPointer, lookupPointer and
 * regionLength.
 */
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

    public void setDataPointer(long j) {
        this.dataPointer = j;
    }

    public void setRegionLocalCount(int i) {
        this.regionLocalCount = i;
    }

    public void setRegionCount(int i) {
        this.regionCount = i;
    }

    public void setTargetDescrCount(int i) {
        this.targetDescrCount = i;
    }

    public void setRegionLength(int i) {
        this.regionLength = i;
    }

    public void setRegionPointer(long j) {
        this.regionPointer = j;
    }

    public void setTargetDescrLength(int i) {
        this.targetDescrLength = i;
    }

    public void setTargetDescrPointer(long j) {
        this.targetDescrPointer = j;
    }

    public void setLookupPointer(long j) {
        this.lookupPointer = j;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The frame lines end in \r\n but the field lines end in bare \n, so any code splitting
        // this text must handle both.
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
