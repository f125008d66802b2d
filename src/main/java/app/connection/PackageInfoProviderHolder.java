/*
 * Holds one PackageInfoProvider for the whole process, created on first use.
 */
package app.connection;

import android.content.Context;

public class PackageInfoProviderHolder {
    private static PackageInfoProviderHolder instance = new PackageInfoProviderHolder();
    private PackageInfoProvider provider = null;

    /**
     * Synchronized so that concurrent first calls create only one provider. Later calls ignore
     * their context. The application context is preferred, with a fallback to the given context
     * when it is null.
     */
    public synchronized PackageInfoProvider createProvider(Context context) {
        if (this.provider == null) {
            Context appContext = null;
            if (context.getApplicationContext() != null) {
                appContext = context.getApplicationContext();
            }
            if (appContext == null) {
                appContext = context;
            }
            this.provider = new PackageInfoProvider(appContext);
        }
        return this.provider;
    }

    public static PackageInfoProvider getPackageInfoProvider(Context context) {
        return instance.createProvider(context);
    }
}
