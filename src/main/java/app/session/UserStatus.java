/*
 * Derives account tiers from the UserSettings singleton on each call: premium, free (not premium),
 * trial, and full access (premium or trial). getInstance returns a new stateless object each time.
 * A null UserSettings counts as neither premium nor trial.
 */
package app.session;

import com.valrelio.mobile.core.preferences.UserSettings;

public class UserStatus {
  private UserStatus() {
  }

  public static UserStatus getInstance() {
    return new UserStatus();
  }

  public boolean isFreeUser() {
    return !isPremiumUser();
  }

  public boolean isPremiumUser() {
    UserSettings userSettings = UserSettings.getInstance();
    return userSettings != null && userSettings.isPremiumUser;
  }

  public boolean hasFullAccess() {
    return isPremiumUser() || isTrialUser();
  }

  public boolean isTrialUser() {
    UserSettings userSettings = UserSettings.getInstance();
    return userSettings != null && userSettings.is_trial;
  }
}
