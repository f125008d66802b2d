/*
 * Wipes the app's private data. It removes one preference flag, then deletes every entry under the
 * package data directory except lib, then restarts the app through AppRestarter. The package
 * directory is taken as the parent of the cache directory. deleteRecursively removes children
 * depth-first and stops at the first failure.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

import app.preferences.AppPreferences;

/** Clears the application's data directory and restarts the application.
 */
public final class DataCleaner {
  private static final String TAG = "d";
  private final Context context;

  public DataCleaner(Context context) {
    // Keeps the application context, so the instance does not hold on to an activity.
    this.context = context.getApplicationContext();
  }

  private void clearDataDirectory() {
    SharedPreferences prefs = AppPreferences.getPreferences(context);
    prefs.edit().remove("terms_conditions_shown").apply();

    File cacheDir = context.getCacheDir();
    File packageDir = new File(cacheDir.getParent());
    if (packageDir.exists()) {
      String[] fileNames = packageDir.list();
      for (String fileName : fileNames) {
        // lib is skipped; on Android it holds or links to the installed native libraries.
        if (!fileName.equals("lib")) {
          deleteRecursively(new File(packageDir, fileName));
          Log.i(TAG, "**************** File /data/data/APP_PACKAGE/" + fileName + " DELETED *******************");
        }
      }
    }
  }

  /**
   * Children are removed before their directory because File.delete fails on a non-empty
   * directory; the first failing child makes it return false and leaves the remaining entries in
   * place. Plain files skip the loop and are deleted directly.
   */
  public static boolean deleteRecursively(File dir) {
    if (dir != null && dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        boolean success = deleteRecursively(new File(dir, children[i]));
        if (!success) {
          return false;
        }
      }
    }
    return dir.delete();
  }

  public void clearAppData() {
    clearDataDirectory();
    new AppRestarter(context).restartApp();
  }
}
