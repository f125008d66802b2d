/*
 * A mutable pair of integer x and y coordinates.
 */
package golf;

public final class Offset {
    private int x;
    private int y;

    public Offset(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Shifts this object in place by a fixed step, so (10, 20) becomes (100, 130). add likewise
     * changes this object, not its argument.
     */
    public void advance() {
        this.x += 90;
        this.y += 110;
    }

    public void add(Offset offset) {
        this.x = offset.x + this.x;
        this.y = offset.y + this.y;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    @Override
    public String toString() {
        return "{X=" + this.x + ", Y=" + this.y + "}";
    }
}
