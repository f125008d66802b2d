package app.util2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.connection.PackageInfoProviderHolder;

public class PackageUtil {
   /**
    * Returns false when the package is not installed or the FLAG_STOPPED bit is clear.
    */
   public static boolean isSystemPackage(Context context, String packageName) {
      "com.google.android.gms".equals(packageName);
      boolean result = false;
      try {
         if ((PackageInfoProviderHolder.getPackageInfoProvider(context).getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) {
            result = true;
         }
      } catch (PackageManager.NameNotFoundException e) {
         // package not installed
      }
      return result;
   }
}
