/*
 * Keeps per-profile auto-swing settings in a private SharedPreferences file named after the
 * profile: an on/off flag, two comma-joined command lists and the time they were saved.
 * getCommands picks the ON or OFF list by the flag, falling back to a built-in default chosen by
 * the LocationProvider value. isCommandExpired compares the saved time with the current clock.
 * clearCommandTime resets that time so the stored lists count as expired.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.Calendar;

import app.location.LocationProvider;

public class AutoSwingSettings {
  private static final String AUTO_SWING_STATUS_PREF_NAME = "auto_swing_status";
  private static final String AUTO_SWING_COMMAND_OFF_PREF_NAME = "auto_swing_command_off";
  private static final String AUTO_SWING_COMMAND_ON_PREF_NAME = "auto_swing_command_on";
  private static final String AUTO_SWING_COMMAND_TIME_PREF_NAME = "auto_swing_command_time";
  private final SharedPreferences prefs;
  private final LocationProvider swingType;

  public AutoSwingSettings(Context context, String profileName, LocationProvider swingType) {
    this.swingType = swingType;
    this.prefs = context.getSharedPreferences("auto_swing_settings_" + profileName, Context.MODE_PRIVATE);
  }

  /**
   * @return array of stored auto-swing commands for the current on/off state.
   */
  public String[] getCommands() {
    // Example: with nothing stored, the flag reads true and the ON default for the provider comes
    // back as a single-element array.
    String value = isSwingOn() ? prefs.getString(AUTO_SWING_COMMAND_ON_PREF_NAME, defaultOnCommand())
        : prefs.getString(AUTO_SWING_COMMAND_OFF_PREF_NAME, defaultOffCommand());
    // A command containing a comma would be split into two here, because saveCommands joins with
    // the same separator.
    return TextUtils.split(value, ",");
  }

  /**
   * @return whether auto-swing is enabled in settings. {@code true} by default.
   */
  public boolean isSwingOn() {
    return prefs.getBoolean(AUTO_SWING_STATUS_PREF_NAME, true);
  }

  public void clearCommandTime() {
    prefs.edit().putLong(AUTO_SWING_COMMAND_TIME_PREF_NAME, 0).apply();
  }

  /**
   * Save the status of auto swing (on/off) operation in settings.
   */
  public void setSwingOn(boolean isOn) {
    prefs.edit().putBoolean(AUTO_SWING_STATUS_PREF_NAME, isOn).apply();
  }

  /**
   * @return whether the commands saved earlier are out-of-date.
   */
  public boolean isCommandExpired() {
    // With no saved time the stored value is 0, so the elapsed time is the whole epoch time and
    // the result is true.
    long elapsedTime = Calendar.getInstance().getTimeInMillis() - prefs.getLong(AUTO_SWING_COMMAND_TIME_PREF_NAME, 0);
    // The test is strictly greater than one day, so commands saved exactly 86,400,000 ms ago still
    // count as fresh.
    return elapsedTime > DateUtils.DAY_IN_MILLIS;
  }

  /**
   * Save the commands for auto-swing ON and OFF functions.
   */
  public void saveCommands(String[] onCommands, String[] offCommands) {
    String joinedOnCommands = TextUtils.join(",", onCommands);
    String joinedOffCommands = TextUtils.join(",", offCommands);
    // One editor writes both lists and the timestamp, so they are applied together.
    prefs.edit()
        .putString(AUTO_SWING_COMMAND_OFF_PREF_NAME, joinedOffCommands)
        .putString(AUTO_SWING_COMMAND_ON_PREF_NAME, joinedOnCommands)
        .putLong(AUTO_SWING_COMMAND_TIME_PREF_NAME, Calendar.getInstance().getTimeInMillis())
        .apply();
  }

  private String defaultOffCommand() {
    // Only GT2 gets the first string; every other provider value, including null, gets the second.
    return swingType == LocationProvider.GT2 ? "8F000F030105060814" : "8F000264644E1008A0190432321404";
  }

  private String defaultOnCommand() {
    return swingType == LocationProvider.GT2 ? "8F010F030105060814" : "8F010264644E1008A0190432321404";
  }
}
