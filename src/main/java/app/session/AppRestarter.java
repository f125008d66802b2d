/*
 * Restarts the app in two steps. It schedules the package's launch activity about one second ahead
 * through AlarmManager, then sends a local logout broadcast carrying a "kill process" extra. The
 * alarm is set before the broadcast goes out, so the relaunch is already queued whatever the
 * broadcast's receivers do.
 */
package app.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class AppRestarter {
  private final Context context;

  public AppRestarter(Context context) {
    this.context = context;
  }

  private void sendLogoutBroadcast() {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
    localBroadcastManager.sendBroadcast(new Intent().setAction(" com.valrelio.ACTION_LOGOUT").putExtra("kill process", true));
  }

  private void scheduleRestart() {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pending = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
    // RTC uses wall-clock time and does not wake the device, so on a sleeping device the launch
    // fires at the next wake-up.
    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pending);
  }

  public void restartApp() {
    scheduleRestart();
    sendLogoutBroadcast();
  }
}
