/*
 * Sets up process-wide state when the app starts: it registers a crash hook that records a flag in
 * preferences, clears cached course files when the encryption state has changed, binds the device
 * service connection, reads the app version on a background thread, repairs stored settings for a
 * paired device and resets several one-time prompt flags. Static accessors expose the running
 * instance, the device service and the login state. The nested ServerConfig singleton keeps the
 * MMS API address and the http/https base addresses, loaded from preferences or resource defaults.
 * Its getters on SkyApp throw until onCreate has stored the instance.
 */
package com.valrelio.mobile.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.location.LocationProvider;
import app.session.AutoSwingSettings;
import app.session.DemoCourse;
import app.util3.AppLog;
import app.bluetooth.ui.DeviceSettings;
import device.DeviceService;
import device.DeviceServiceConnection;
import app.preferences.AppPreferences;

import com.valrelio.mobile.core.crowe.CroweContentProvider;
import com.valrelio.skycaddie.R;

public class SkyApp extends Application {
    public static final String TAG = SkyApp.class.getSimpleName();

    /**
     * Created in onCreate; getSession dereferences it without a check, while isLoggedIn tests it
     * for null first.
     */
    private static DeviceServiceConnection session;
    /**
     * Written by the background thread started in onCreate, so it stays null until that read
     * finishes or when the package lookup fails; volatile makes the write visible to other
     * threads.
     */
    private static volatile String appVersion;

    /**
     * Assigned as the first step of onCreate; the crash handler and the server address getters
     * depend on it.
     */
    private static volatile SkyApp instance;
    /**
     * The handler that was installed before ours, kept so crashes are still passed on to it.
     */
    private static Thread.UncaughtExceptionHandler defaultCrashHandler;

    public static DeviceService getSession() {
        return session.getService();
    }

    public static SkyApp getInstance() {
        return instance;
    }

    public static boolean isLoggedIn() {
        // Checks each link in turn, so it returns false instead of throwing before onCreate or
        // while no service is bound.
        return session != null && session.getService() != null && session.getService().isConnected();
    }

    private static final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The flag is queued with apply before the previous handler runs.
            AppPreferences.getPreferences(instance)
                    .edit().putBoolean("was_crash", true).apply();
            // When no earlier handler existed, the exception stops here after the flag is written.
            if (defaultCrashHandler != null) {
                defaultCrashHandler.uncaughtException(thread, ex);
            }
        }
    };

    public Uri getMmsServerApi() {
        if (instance == null) {
            throw new IllegalStateException("Application class not onCreated yet.");
        }

        // ServerConfig is built from the application instance, so its stored context lives as long
        // as the process.
        return ServerConfig.getInstance(instance).getMmsApiUri();
    }

    public Uri getServerUri(boolean https) {
        if (instance == null) {
            throw new IllegalStateException("Application class not onCreated yet.");
        }

        final ServerConfig serverConfig = ServerConfig.getInstance(instance);

        // Both addresses share the stored server address and differ only in scheme.
        return https ? serverConfig.getHttpsUri() : serverConfig.getHttpUri();
    }

    public void launchPackage(String packageName) {
        final PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // A null launch intent means the package has no launchable activity, so the store page for
        // that package id is opened instead.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            // Needed because the activity is started from the application context rather than from
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so the getters and the crash handler can use it during the rest
        // of startup.
        instance = this;
        Log.v("SkyCaddie", "Application started");

        // The current default is read before ours replaces it; swapping these two lines would make
        // the handler call itself.
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        // Cached course data is cleared together with the stored latest version id, so the content
        // is fetched again.
        if (AppPreferences.isEncryptionChanged(this)) {
            Log.v("SkyCaddie", "Cleanup crowe files because of encryption changed");
            DemoCourse.clearDemoCourse(this);
            AppPreferences.getPreferences(this).edit().remove("latest_crowe_version_id").apply();
            CroweContentProvider.deleteCachedFiles(this);
            // Recording the new state makes this cleanup run once per change rather than on every
            // launch.
            AppPreferences.saveEncryptionState(this);
        }

        session = new DeviceServiceConnection(this);

        // The package lookup runs off the main thread; callers must allow for appVersion still
        // being null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    AppLog.logErrorWithException(SkyApp.TAG, e);
                }
            }
        }).start();

        // Adjust stored settings of a paired device
        if (DeviceSettings.hasDeviceAddress(this)) {
            // Auto-swing command times are cleared only when an ESN is stored for the paired
            // device.
            final String esn = DeviceSettings.readDeviceEsn(this);
            if (!TextUtils.isEmpty(esn)) {
                AutoSwingSettings autoSwingSettings = new AutoSwingSettings(this, esn, DeviceSettings.readDeviceType(this));
                autoSwingSettings.clearCommandTime();
            }
            // A paired device with an unknown stored type is treated as GT1 from now on.
            if (DeviceSettings.readDeviceType(this) == LocationProvider.UNKNOWN) {
                new DeviceSettings(this).setDeviceType(LocationProvider.GT1);
            }
        }
        // These flags are reset on every process start, and last_reload_user is set to 0.
        AppPreferences.getPreferences(this)
                .edit().putBoolean("need_show_gps_prompt", true)
                .putBoolean("NEED_REQUEST_GPS_PERM", true)
                .putBoolean("membership_upgrade_dialog_show", true)
                .putLong("last_reload_user", 0)
                .apply();
    }

    /**
     * Holds the server addresses for the whole process; the first call to getInstance reads them
     * from preferences, and setServerAddress or useDefaultServer change them later.
     */
    public static class ServerConfig {
        /**
         * Volatile is needed for the double-checked locking in getInstance.
         */
        private static volatile ServerConfig instance;

        /**
         * The context passed on the first getInstance call; later calls ignore their argument.
         */
        private Context context;
        private String serverAddress;
        private android.net.Uri httpUri;
        private android.net.Uri httpsUri;
        private android.net.Uri mmsApiUri;


        private ServerConfig(Context context) {
            this.context = context;
            SharedPreferences preferences = AppPreferences.getPreferences(context);
            String mmsApi = preferences.getString("mms_server_api", null);
            // A missing or empty stored value falls back to the string resource, which initMmsApi
            // also saves.
            if (TextUtils.isEmpty(mmsApi)) {
                initMmsApi();
            } else {
                this.mmsApiUri = Uri.parse(mmsApi);
            }

            String address = preferences.getString("server_address", null);
            // With no stored address, useDefaultServer writes the resource default to preferences
            // and builds the URIs.
            if (!TextUtils.isEmpty(address)) {
                this.serverAddress = address;
                updateUris();
            } else {
                useDefaultServer();
            }
        }

        private void updateUris() {
            this.httpUri = Uri.parse("http://" + this.serverAddress + "/api4");
            this.httpsUri = Uri.parse("https://" + this.serverAddress + "/api4");
        }

        public static ServerConfig getInstance(Context context) {
            // The unsynchronized first check skips the lock once the instance exists; the second
            // check inside the lock keeps two threads from both constructing it.
            if (instance == null) {
                synchronized (ServerConfig.class) {
                    if (instance == null) {
                        instance = new ServerConfig(context);
                    }
                }
            }

            return instance;
        }

        private void initMmsApi() {
            this.mmsApiUri = Uri.parse(context.getString(R.string.mms_server_api));
            AppPreferences.getPreferences(this.context)
                    .edit().putString("mms_server_api",
                    this.mmsApiUri.toString()).apply();
        }

        public String getServerAddress() {
            return serverAddress;
        }

        public android.net.Uri getHttpUri() {
            return httpUri;
        }

        public android.net.Uri getHttpsUri() {
            return httpsUri;
        }

        public android.net.Uri getMmsApiUri() {
            return this.mmsApiUri;
        }

        public void useDefaultServer() {
            setServerAddress(context.getString(R.string.default_server_api));
        }

        public void setServerAddress(String serverAddress) {
            // Null and empty strings are both rejected with a NullPointerException before anything
            // is written.
            if (TextUtils.isEmpty(serverAddress)) {
                throw new NullPointerException("ServerAddress should be not empty.");
            }

            final SharedPreferences.Editor editor = AppPreferences.getPreferences(this.context).edit();
            editor.putString("server_address", serverAddress);
            // commit writes synchronously, so the new address is stored before the fields change.
            editor.commit();

            this.serverAddress = serverAddress;
            updateUris();
        }
    }
}
