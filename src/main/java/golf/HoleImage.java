/*
 * Holds one image record read at a given offset: a bitmap, a kind byte, size and placement values,
 * and name-value labels appended one at a time.
 */
package golf;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class HoleImage extends OffsetRecord {
    private Bitmap image;
    private byte kind;
    /**
     * Starts empty; addLabel wraps each pair in a NameValue and appends it, keeping insertion
     * order and allowing repeated names.
     */
    private List<NameValue> labels = new ArrayList<>();
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;

    public HoleImage(long offset) {
        super(offset);
    }

    public void addLabel(String name, String value) {
        this.labels.add(new NameValue(name, value));
    }

    public byte getKind() {
        return this.kind;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public void setOffsetX(int x) {
        this.offsetX = x;
    }

    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public void setHeight(int h) {
        this.height = h;
    }

    public void setOffsetY(int y) {
        this.offsetY = y;
    }

    public void setWidth(int w) {
        this.width = w;
    }
}
