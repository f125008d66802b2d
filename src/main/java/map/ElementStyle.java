/*
 * Read-only view of one map element's JSON style, split into a Border object and a Texture object.
 * Fields without a default (Border Color and Opacity, Texture Image and Repeat) throw a
 * RuntimeException when absent. Widths and the texture centre fall back to fixed defaults, even
 * when the whole Border or Texture object is missing.
 */
package map;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementStyle {

    private final JSONObject json;

    public ElementStyle(JSONObject json) {
        this.json = json;
    }

    public int getBorderColor() {
        try {
            // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
            // IllegalArgumentException for text it cannot parse, which this catch does not handle.
            return Color.parseColor(json.getJSONObject("Border").getString("Color"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Bad Map configuration");
        }
    }

    public float getBorderWidth() {
        try {
            return (float) json.getJSONObject("Border").optDouble("NormalWidth", 1);
        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        }
    }

    public float getBorderOpacity() {
        try {
            // getInt truncates a fractional number, so an Opacity of 0.5 reads as 0.
            return json.getJSONObject("Border").getInt("Opacity");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Bad Map configuration");
        }
    }

    public float getZoomedBorderWidth() {
        try {
            return (float) json.getJSONObject("Border").optDouble("ZoomedWidth", 8);
        } catch (JSONException e) {
            e.printStackTrace();
            return 8;
        }
    }

    public int getTextureCenterX() {
        try {
            return json.getJSONObject("Texture").optInt("CenterX", 50);
        } catch (JSONException e) {
            e.printStackTrace();
            return 50;
        }
    }

    public int getTextureCenterY() {
        try {
            return json.getJSONObject("Texture").optInt("CenterY", 50);
        } catch (JSONException e) {
            e.printStackTrace();
            return 50;
        }
    }

    public String getTextureImage() {
        try {
            return json.getJSONObject("Texture").getString("Image");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Bad Map configuration");
        }
    }

    public boolean isTextureRepeat() {
        try {
            return json.getJSONObject("Texture").getBoolean("Repeat");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Bad Map configuration");
        }
    }

    public boolean hasNormalBorder() {
        try {
            // A missing NormalWidth gives false here, while getBorderWidth defaults it to 1: with
            // no NormalWidth the width reads 1 yet this reports no normal border.
            return json.getJSONObject("Border").getDouble("NormalWidth") != 0d;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

}
