/*
 * Holds one tee set: an id, a name, an RGB colour, a flag byte whose top bits mark men's, women's
 * and default tees, and per-hole par and handicap arrays. create builds a placeholder tee for a
 * given hole count.
 */
package golf;

import java.util.Arrays;

public final class Tee extends OffsetRecord {
    /**
     * Values that create copies into the handicap array hole by hole: odd values 1 to 17 for the
     * first nine holes, then even values 2 to 18.
     */
    public static final byte[] HOLE_ORDER = new byte[]{(byte) 1, (byte) 3, (byte) 5, (byte) 7, (byte) 9, (byte) 11, (byte) 13, (byte) 15, (byte) 17, (byte) 2, (byte) 4, (byte) 6, (byte) 8, (byte) 10, (byte) 12, (byte) 14, (byte) 16, (byte) 18};
    private int colorBlue;
    private int colorGreen;
    private int colorRed;
    private byte flags;
    private byte[] handicap;
    private int id;
    private boolean selected;
    private String name;
    private byte[] par;

    public Tee(long offset) {
        super(offset);
    }

    public static Tee create(int holeCount) {
        Tee tee = new Tee(0);
        tee.setId(32000);
        tee.setName("No Tee");
        tee.setColorRed(255);
        tee.setColorBlue(255);
        tee.setColorGreen(255);
        // -1 sets every bit, so the placeholder reports as men's, women's and default at once.
        tee.setFlags((byte) -1);
        byte[] holeOrder = HOLE_ORDER;
        // Caps the count at 18, so create(9) gives handicaps 1, 3, 5 up to 17, with every par 4. A
        // negative count makes the array allocation throw NegativeArraySizeException.
        if (holeCount > holeOrder.length) {
            holeCount = holeOrder.length;
        }

        byte[] handicap = new byte[holeCount];
        byte[] par = new byte[holeCount];
        for (int i = 0; i < holeCount; i++) {
            handicap[i] = HOLE_ORDER[i];
            par[i] = 4;
        }

        tee.setHandicap(handicap);
        tee.setPar(par);
        return tee;
    }

    public boolean isDefault() {
        return (this.flags & 32) == 32;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isMens() {
        // flags is a signed byte, so bit 7 sign-extends when widened, and masking with -128 then
        // comparing to -128 tests exactly that bit. isWomens and isDefault test bits 6 and 5.
        return (this.flags & -128) == -128;
    }

    public boolean isWomens() {
        return (this.flags & 64) == 64;
    }

    public void setColorBlue(int colorBlue) {
        this.colorBlue = colorBlue;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setColorGreen(int colorGreen) {
        this.colorGreen = colorGreen;
    }

    public void setHandicap(byte[] bArr) {
        this.handicap = bArr;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPar(byte[] par) {
        this.par = par;
    }

    public void setColorRed(int colorRed) {
        this.colorRed = colorRed;
    }

    @Override
    public String toString() {
        return "Tee {isMens=" + isMens() + ", isWomens=" + isWomens() + ", isDefault=" + isDefault() + ", Id=" + this.id + ", ColorRed=" + this.colorRed + ", ColorGreen=" + this.colorGreen + ", ColorBlue=" + this.colorBlue + ", Name='" + this.name + "', Par=" + Arrays.toString(this.par) + ", Handicap=" + Arrays.toString(this.handicap) + "}";
    }
}
