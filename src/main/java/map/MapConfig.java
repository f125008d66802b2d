/*
 * Loads the map's style configuration: a JSON document with an optional render block and an
 * elements array, where each element becomes an ElementStyle keyed by its integer id. The bundled
 * asset is parsed first as a baseline. A copy under the external cache's textures directory then
 * replaces it when present; on first run that copy is created from the asset along with every
 * element's texture image. After an external load, loadBitmap decodes textures from that directory
 * instead of the assets.
 */
package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapConfig {

    private final Context context;
    private File textureDir;
    private boolean loadedExternal;
    private HashMap<Integer, ElementStyle> elements = new HashMap<>();
    private RenderConfig render = new RenderConfig();

    public MapConfig(Context context) {
        this.context = context;
        loadedExternal = false;

        try {
            InputStream inputStr = this.context.getAssets().open("mapconfig.json");
            parseConfig(inputStr);
        } catch (IOException e) {
            e.printStackTrace();
        }

        File externalTempDir = this.context.getExternalCacheDir();

        if (externalTempDir != null) {
            textureDir = new File(externalTempDir, "textures");
            File configFile = new File(textureDir, "mapconfig.json");

            // The external copy is used only when both the directory and its config exist. A
            // directory without the config makes mkdir below fail, leaving the asset configuration
            // in use.
            if (textureDir.exists() && configFile.exists()) {
                loadExternal(configFile);
            }

            if (!loadedExternal && textureDir.mkdir()) {
                boolean copied = copyAsset("mapconfig.json", textureDir);
                if (copied) {
                    loadExternal(configFile);
                }
            }
        }
    }

    private boolean copyAsset(String file, File dir) {
        try {
            File outFile = new File(dir, file);
            // An existing non-empty file is never overwritten, so later changes to the bundled
            // asset do not reach a copy already in the cache.
            if (outFile.exists() && outFile.length() > 0) return true;
            try (InputStream in = this.context.getAssets().open(file);
                 OutputStream out = new FileOutputStream(outFile)) {
                int len;
                byte[] buffer = new byte[1024];
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                in.close();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void loadExternal(File configFile) {
        // The flag is set before reading, so loadBitmap reads from the textures directory even if
        // parsing this file fails.
        loadedExternal = true;
        readFile(configFile);
        for (ElementStyle element : elements.values()) {
            // Texture copy failures are ignored here; for such an element, decodeFile finds no
            // file and loadBitmap returns null.
            copyAsset(element.getTextureImage(), textureDir);
        }
    }

    private void readFile(File configFile) {
        try {
            InputStream inputStr = new FileInputStream(configFile);
            parseConfig(inputStr);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void parseConfig(InputStream inputStr) {
        byte[] cache = new byte[1024];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        StringBuilder sb = new StringBuilder();
        int len;
        try {
            while ((len = inputStr.read(cache)) > 0) {
                buf.write(cache, 0, len);
            }
            // ByteArrayOutputStream.toString decodes with the platform default charset.
            sb.append(buf.toString());
            inputStr.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject json = new JSONObject(sb.toString());
            // Render settings are replaced before elements are read, so if the RenderConfig
            // constructor throws, the elements update is skipped and the previous elements stay.
            if (json.has("render") && !json.isNull("render")) {
                JSONObject rendObj = json.getJSONObject("render");
                render = new RenderConfig(rendObj);
            }
            // getJSONArray throws when elements is missing, which also leaves the previously
            // parsed elements in place.
            JSONArray arr = json.getJSONArray("elements");
            if (arr != null) {
                elements.clear();
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        // An entry without an integer id is skipped; a repeated id keeps the later
                        // entry.
                        elements.put(arr.getJSONObject(i).getInt("id"), new ElementStyle(arr.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public Set<Integer> getElementIds() {
        return elements.keySet();
    }

    public Bitmap loadBitmap(int elementId) {
        // An id absent from the map throws NullPointerException, and an element without Image
        // throws the style's RuntimeException.
        String fileName = elements.get(elementId).getTextureImage();
        if(loadedExternal) {
            return BitmapFactory.decodeFile(new File(textureDir, fileName).getAbsolutePath());
        } else {
            try (InputStream in = this.context.getAssets().open(fileName)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public ElementStyle getElement(int id) {
        return elements.get(id);
    }

    public RenderConfig getRender() {
        return render;
    }
}
