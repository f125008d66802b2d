/*
 * Reads and writes the default round settings in the shared app preferences: notify friends, holes
 * selection and round type. Each setter applies asynchronously.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.preferences.AppPreferences;

/**
 * Entity to hold round defaults.
 */
public class RoundDefaults {
  private SharedPreferences prefs;

  public RoundDefaults(Context context) {
    this.prefs = AppPreferences.getPreferences(context);
  }

  public boolean isNotifyFriends() {
    return prefs.getBoolean("round_def_notify_friends", true);
  }

  public int getHolesSelection() {
    int result = prefs.getInt("round_def_number_of_holes", 0);
    // Values above 2 fall back to 0, so a stored 3 reads as 0; setNumberOfHoles stores any value,
    // and the range is applied only here on read.
    return result <= 2 ? result : 0;
  }

  public int getScoreType() {
    return prefs.getInt("round_def_round_type", 1);
  }

  public void setNotifyFriends(boolean notify) {
    prefs.edit().putBoolean("round_def_notify_friends", notify).apply();
  }

  public void setNumberOfHoles(int position) {
    prefs.edit().putInt("round_def_number_of_holes", position).apply();
  }

  public void setRoundType(int type) {
    prefs.edit().putInt("round_def_round_type", type).apply();
  }
}
