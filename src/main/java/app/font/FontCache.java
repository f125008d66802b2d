/*
 * Loads typefaces from the app's assets by asset path and keeps the twelve most recently used ones
 * in a static LRU cache.
 */
package app.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.LruCache;

public class FontCache {
	private static LruCache<String, Typeface> cache = new LruCache<String, Typeface>(12);

	public static Typeface loadTypeface(Context context, String sourceName) {
        Typeface typeface;
        
        typeface = cache.get(sourceName);
        // On a miss the typeface is built from assets and stored under the same path, so later
        // calls with that path reuse one Typeface object.
        if(typeface == null)
        {
            typeface = Typeface.createFromAsset(context.getAssets(), sourceName);
           cache.put(sourceName, typeface);
        }
        
        return typeface;
    }
}
