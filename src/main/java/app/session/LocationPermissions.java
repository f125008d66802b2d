/*
 * Static helpers for runtime permissions. The required set depends on the API level: Bluetooth
 * scan and connect from Build.VERSION_CODES.S on, and fine location before that. The grant check
 * and the rationale test both iterate that set, while separate methods test fine location alone.
 * The show methods display dialog fragments through the activity's framework FragmentManager.
 */
package app.session;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.valrelio.skycaddie.R;

import app.dialog.BluetoothPermissionDialog;
import app.dialog.LocationPermissionDialog;
import app.dialog.MessageDialog;

public class LocationPermissions {

  public static String[] getRequiredPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return new String[] { "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT" };
    }
    return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
  }

  /**
   * Returns true only when every permission in the set is granted; from S on, fine location is not
   * part of this check.
   */
  public static boolean hasRequiredPermissions(Context context) {
    for (String permission : getRequiredPermissions()) {
      if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks fine location at any API level, unlike hasRequiredPermissions.
   */
  public static boolean hasLocationPermission(Context context) {
    return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED;
  }

  public static boolean isLocationGranted(Context context) {
    return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Returns true as soon as any permission in the set calls for a rationale, and false for none.
   */
  public static boolean shouldShowRequiredRationale(Activity activity) {
    for (String permission : getRequiredPermissions()) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        return true;
      }
    }
    return false;
  }

  public static boolean shouldShowLocationRationale(Activity activity) {
    return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  public static void showLimitedFunctionsDialog(Activity activity) {
    BluetoothPermissionDialog dialog = new BluetoothPermissionDialog();
    dialog.show(activity.getFragmentManager(), "functions_disabled2");
  }

  public static void showFunctionsDisabledDialog(Activity activity) {
    new LocationPermissionDialog().show(activity.getFragmentManager(), "functions_disabled");
  }

  public static void showNoGpsDialog(Activity activity) {
    MessageDialog dialog = MessageDialog.newInstance(
        activity.getString(R.string.no_gps_perm_functionality_limited),
        activity.getString(R.string.perm_req_title));
    // Uses the same tag as showFunctionsDisabledDialog, so a lookup by tag cannot tell the two
    // dialogs apart.
    dialog.show(activity.getFragmentManager(), "functions_disabled");
  }
}
