package golf;

/**
 * Base for records located by a long offset. CourseHeader adds its relative offset to this value.
 */
public class OffsetRecord {
    protected long offset;


    public OffsetRecord(long offset) {
        this.offset = offset;
    }

    /**
     * Returns the record offset.
     *
     * @return The offset
     */
    public long getOffset() {
        return offset;
    }

}
