/*
 * Fetches user settings from the server through user.UserSettingsLoader and reports the outcome
 * through LoadCallback, either of which may be null. With no network it returns without calling
 * either callback method.
 */
package app.session;

import android.app.Activity;

import com.valrelio.mobile.core.preferences.UserSettings;

import org.json.JSONObject;

import app.util3.DeviceAndParseUtils;
import server.ServerTask;

public final class UserSettingsLoader {


    /**
     * Load UserSettings from server.
     */
    public static void loadUserSettings(final Activity context, final LoadCallback callback) {
        if (!DeviceAndParseUtils.isNetworkConnected(context)) {
            return;
        }

        ServerTask<Void, JSONObject, UserSettings> task = new user.UserSettingsLoader(context, true);
        task.setErrorHandler(new ServerTask.ErrorHandler() {
            @Override
            public boolean onError(Throwable e) {
                if(callback!=null){
                    callback.onError();
                }

                return true;
            }
        });
        // The loaded settings are not passed on; onSuccess only signals that the task finished.
        task.execute(new ServerTask.ResultCallback<UserSettings>() {
            @Override
            public void onResult(UserSettings aVoid) {
                if(callback!=null){
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Exactly one of the two methods is called per load attempt that passes the network check.
     */
    public interface LoadCallback{
        void onSuccess();
        void onError();
    }
}
