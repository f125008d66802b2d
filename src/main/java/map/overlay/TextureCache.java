package map.overlay;

import android.graphics.Bitmap;

import map.ElementStyle;
import map.MapConfig;

import java.util.HashMap;

/**
 * Manages Textures
 */
public class TextureCache {



    private   HashMap<Integer, GlTexture> textures    = new HashMap<>();
    private MapConfig mapConfig;
    private boolean               allLoaded;

    /**
     * Create the texture-cache with this element data source
     * @param mapConfig element text data from
     */
    public TextureCache(MapConfig mapConfig) {
        this.mapConfig = mapConfig;
        preload();
    }

    /**
     * Helper creates and adds a new texture to the list of loaded textures
     * @param element element index
     * @param bitmap Bitmap
     * @param repeat repeat the texture
     * @param centerX center X
     * @param centerY center Y
     * @return the texture
     */
    private GlTexture cacheTexture(int element, Bitmap bitmap, boolean repeat,
                                   int centerX, int centerY) {
        // The first texture cached under a key wins. A different bitmap offered for an existing
        // key is ignored and the cached texture returned.
        if (textures.containsKey(element)) return textures.get(element);
        // create fresh object and cache
        GlTexture texture = new GlTexture(bitmap,repeat,centerX,centerY);
        textures.put(element,texture);
        return texture;
    }

    /**
     * Pre-load all the textures
     */
    private void preload() {
        // An empty element list leaves this true.
        this.allLoaded = true;
        for (Integer id : this.mapConfig.getElementIds()) {
            // Short-circuits: after the first missing texture, getTexture is not called, so the
            // remaining ids are not preloaded.
            this.allLoaded = this.allLoaded && (this.getTexture(id)!=null);
        }
    }

    /**
     * Get the key to use if you want to add a new (unique) texture
     * @return the new key
     */
    public int nextKey() {
        // One past the largest key, starting from 0, so an empty cache yields 1 and negative keys
        // never raise it. Example: keys {3,7} yield 8. Scans every key on each call.
        int result = 0;
        for (Integer key : textures.keySet()) {
            result = Math.max(result,key);
        }
        return result+1;
    }

    /**
     * Get the existing texture
     * @param key key that id's the texture
     * @return the requested texture
     */
    public GlTexture getTexture(int key) {
        if (textures.containsKey(key)) { return textures.get(key); }
        Bitmap bitmap  = mapConfig.loadBitmap(key);
        // Failures are not cached, so the next request tries to load again.
        if (bitmap == null) return null;
        ElementStyle element = this.mapConfig.getElement(key);
        return cacheTexture(key,bitmap,element.isTextureRepeat(),
                element.getTextureCenterX(),element.getTextureCenterY());
    }

    /**
     * Get the texture that wraps the bitmap
     * @param bitmap the bitmap
     * @param repeat should the texture repeat?
     * @param centerX cx anchor
     * @param centerY cy anchor
     * @return the new create texture
     */
    public GlTexture addTexture(Bitmap bitmap, boolean repeat, int centerX, int centerY) {
        int key  = nextKey();
        return cacheTexture(key,bitmap,repeat,centerX,centerY);
    }

    /**
     * Are all required textures loaded and ready to use?
     * @return true if loaded
     */
    public boolean isAllLoaded() {
        return allLoaded;
    }
}
