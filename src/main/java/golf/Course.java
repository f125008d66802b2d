/*
 * Holds one course located by its OffsetRecord offset, with its header, holes, tee zones, name,
 * status flags and front and back offset lists filled in through setters. Only the header and the
 * hole list are read back here, and isQuickVue delegates to the header's flags.
 */
package golf;

import java.util.ArrayList;
import java.util.List;

public class Course extends OffsetRecord {
    private boolean loaded;

    private int status;

    private CourseHeader header;

    private String name;
    private List<Hole> holes;
    private List<Tee> zones;


    private List<Long> frontOffsets;
    private List<Long> backOffsets;
    private boolean dirty;

    public Course(long offset) {
        super(offset);
    }

    public void setHeader(CourseHeader header) {
        this.header = header;
    }

    public CourseHeader getHeader() {
        return header;
    }

    public boolean isQuickVue() {
        // Requires setHeader to have been called and the header's flags to have been set first;
        // otherwise it throws NullPointerException.
        return header.getFlags().isQuickVue();
    }

    public List<Hole> getHoles() {
        // Creates the list lazily so callers can add holes without calling setHoles first. A list
        // passed to setHoles is returned as that same instance, not a copy.
        if (holes == null) {
            holes = new ArrayList<>();
        }
        return holes;
    }

    public void setBackOffsets(List<Long> backOffsets) {
        this.backOffsets = backOffsets;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setHoles(List<Hole> holes) {
        this.holes = holes;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFrontOffsets(List<Long> frontOffsets) {
        this.frontOffsets = frontOffsets;
    }

    public void setZones(List<Tee> zones) {
        this.zones = zones;
    }
}
