package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valrelio.mobile.core.preferences.UserSettings;

/**
 * The app's shared preferences and the settings read from them.
 */
public final class AppPreferences {

    /**
     * Version of the encryption of the cached map files (AesFileCipher). Raise it when that
     * encryption changes, so files written the old way are dropped at the next start.
     */
    private static final int ENCRYPTION_VERSION = 2;
    private static final String KEY_ENCRYPTION_VERSION = "encryption_version";

    private AppPreferences() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Distances in metres when the signed-in user's profile says so; yards otherwise.
     */
    public static boolean isMetric(Context context) {
        UserSettings settings = UserSettings.getInstance();
        return settings != null && settings.mIsUseMeters;
    }

    public static boolean isEncryptionChanged(Context context) {
        return getPreferences(context).getInt(KEY_ENCRYPTION_VERSION, 0) != ENCRYPTION_VERSION;
    }

    public static void saveEncryptionState(Context context) {
        getPreferences(context).edit().putInt(KEY_ENCRYPTION_VERSION, ENCRYPTION_VERSION).apply();
    }
}
