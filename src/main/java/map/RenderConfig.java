/*
 * Holds the options from the configuration's render block. The no-argument form gives false and id
 * -1. The JSON form requires both igreenpro and igreenproId and throws JSONException otherwise.
 */
package map;

import org.json.JSONException;
import org.json.JSONObject;

public class RenderConfig {

    private final int iGreenProId;
    private boolean iGreenPro = false;

    public RenderConfig() {
        iGreenProId = -1;
    }

    public RenderConfig(JSONObject rendObj) throws JSONException {
        iGreenPro = rendObj.getBoolean("igreenpro");
        iGreenProId = rendObj.getInt("igreenproId");
    }

    public int getIGreenProId() {
        return iGreenProId;
    }

    public boolean isIGreenPro() {
        return iGreenPro;
    }
}
