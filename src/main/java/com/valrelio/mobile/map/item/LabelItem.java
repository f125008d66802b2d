package com.valrelio.mobile.map.item;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.Gravity;

import graphics.QuadShape;
import map.overlay.GlTexture;

/**
 * Text drawn upright on the map. The text is laid out at the given size in pixels (getWidth and
 * getHeight); on the map the quad is that size divided by the scale, with its top-left corner at
 * the position plus the offset. The bitmap is drawn on the GL thread at the first draw.
 */
public class LabelItem extends IconItem {

    private final String[] lines;
    private final Paint paint;
    private final float x, y;
    private final int width, height;
    private float scale = 1f;
    private float offsetX, offsetY;
    private boolean textShadow = true;
    private boolean released;

    /**
     * @param size      text size in pixels
     * @param gravity   horizontal alignment of the lines (Gravity.LEFT, RIGHT, CENTER...; -1 for left)
     * @param multiline break the text at its line feeds, else keep it on one line
     */
    public LabelItem(float x, float y, String text, float size, int gravity, boolean multiline) {
        this(x, y, multiline ? text.split("\n") : new String[]{text.replace('\n', ' ')},
                newPaint(size, gravity));
    }

    private LabelItem(float x, float y, String[] lines, Paint paint) {
        super(new QuadShape(x, y, measureWidth(paint, lines), measureHeight(paint, lines)), null);
        this.x = x;
        this.y = y;
        this.lines = lines;
        this.paint = paint;
        this.width = measureWidth(paint, lines);
        this.height = measureHeight(paint, lines);
    }

    private static Paint newPaint(float size, int gravity) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setColor(Color.WHITE);
        switch (gravity) {
            case Gravity.RIGHT:
                paint.setTextAlign(Paint.Align.RIGHT);
                break;
            case Gravity.CENTER:
            case Gravity.CENTER_HORIZONTAL:
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            default:
                paint.setTextAlign(Paint.Align.LEFT);
        }
        return paint;
    }

    private static int padding(Paint paint) {
        return (int) Math.ceil(paint.getTextSize() / 10f);
    }

    private static int measureWidth(Paint paint, String[] lines) {
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        return Math.max(1, (int) Math.ceil(widest) + 2 * padding(paint));
    }

    private static int measureHeight(Paint paint, String[] lines) {
        return Math.max(1, (int) Math.ceil(paint.getFontSpacing() * lines.length) + 2 * padding(paint));
    }

    private Bitmap render() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (textShadow) {
            paint.setShadowLayer(padding(paint), 0, 0, Color.BLACK);
        } else {
            paint.clearShadowLayer();
        }
        int pad = padding(paint);
        float left = pad;
        if (paint.getTextAlign() == Paint.Align.RIGHT) left = width - pad;
        else if (paint.getTextAlign() == Paint.Align.CENTER) left = width / 2f;
        float baseline = pad - paint.ascent();
        for (String line : lines) {
            canvas.drawText(line, left, baseline, paint);
            baseline += paint.getFontSpacing();
        }
        return bitmap;
    }

    private void updateBounds() {
        setBounds(new QuadShape(x + offsetX, y + offsetY, width / scale, height / scale));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setScale(float scale) {
        this.scale = scale;
        updateBounds();
    }

    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        updateBounds();
    }

    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    @Override
    public void draw(float[] mvp, float rotation, PointF pivot) {
        if (released) return;
        if (texture == null) texture = new GlTexture(render(), false, 50, 50);
        super.draw(mvp, rotation, pivot);
    }

    @Override
    public void release() {
        released = true;
        super.release();
    }
}
