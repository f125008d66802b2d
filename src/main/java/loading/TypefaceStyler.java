/*
 * Sets a TextView's typeface from one styled integer attribute, which picks one of four Roboto
 * Slab font files loaded through FontCache.
 */
package loading;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import app.font.FontCache;
import resourceids.StyleableIds;

public class TypefaceStyler
{
    private static String fontFileForStyle(final int style)
    {
        switch (style)
        {
            case 0: return "RobotoSlab/RobotoSlab-Bold.ttf";
            case 1: return "RobotoSlab/RobotoSlab-Light.ttf";
            case 2: return "RobotoSlab/RobotoSlab-Regular.ttf";
            case 3: return "RobotoSlab/RobotoSlab-Thin.ttf";
            // Style values other than 0 to 3 yield null, which is handed to FontCache as is.
            default: return null;
        }
    }

	public static void applyStyle(TextView view, Context context, AttributeSet attrs, int defStyle)
	{
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.attrsSingle, defStyle, 0);
        // An unset attribute falls back to 2, the Regular file.
        int style = a.getInt(StyleableIds.attrIndexDefault, 2);
        a.recycle();

        final String fontFileName = fontFileForStyle(style);
        view.setTypeface(FontCache.loadTypeface(view.getContext(), fontFileName));
	}
    
}
