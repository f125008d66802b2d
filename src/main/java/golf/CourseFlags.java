/*
 * Wraps a raw course flag integer in which bit 6, value 64, marks QuickVue.
 */
package golf;

public class CourseFlags {
    public final int flags;

    public CourseFlags(int flags) {
        this.flags = flags;
    }

    public boolean isQuickVue() {
        // Tests only bit 6, so other bits set alongside it do not change the answer; for example,
        // flags 66 (64 + 2) gives true.
        return (flags & (1 << 6)) > 0;
    }

    @Override
    public String toString() {
        // Names only values with exactly one of bits 0 to 6 set. A combination such as 66, or 0,
        // prints as unknown even when isQuickVue is true.
        switch (flags) {
            case 1:
                return "FCB";
            case 1 << 1:
                return "INTELLI_GREEN";
            case 1 << 2:
                return "INTELLI_GREEN_PRO";
            case 1 << 3:
                return "FAIRWAY_TARGETS";
            case 1 << 4:
                return "HOLE_VUE";
            case 1 << 5:
                return "ZONES";
            case 1 << 6:
                return "QUICK_VUE";
            default:
                return "<Unknown Flag>";
        }
    }

}
