/*
 * Holds fixed lists of banner and upgrade drawable resource ids in static state. It cycles through
 * the banners with a shared index and gives upgrade images by position. The index starts at -1, so
 * the first nextBanner call returns the first banner, and getIndex reports -1 until that call.
 */
package app.session;

import com.valrelio.skycaddie.R;

import java.util.Arrays;
import java.util.List;

/**
 * Rotates the promotional banners in a loop and provides the upgrade images.
 */
public class BannerRotator {
  private static final List<Integer> banners = Arrays.asList(R.drawable.banner_trueground, R.drawable.banner_holevue,
      R.drawable.banner_targets, R.drawable.banner_detailed_green);

  private static final List<Integer> upgradeImages = Arrays.asList(R.drawable.upgrade_trueground,
      R.drawable.upgrade_holevue,
      R.drawable.upgrade_targets,
      R.drawable.upgrade_detailed_green,
      R.drawable.upgrade_scores);

  /**
   * Static, so every caller in the process shares one rotation position; there is no
   * synchronization.
   */
  private static int index = -1;

  public static int getIndex() {
    return index;
  }

  public static Integer nextBanner() {
    index++;
    // Example: after the fourth banner, the index goes from 3 to 4, which wraps to 0.
    if (index >= banners.size()) {
      index = 0;
    }
    return banners.get(index);
  }

  public static int getUpgradeCount() {
    return upgradeImages.size();
  }

  /**
   * Throws IndexOutOfBoundsException for any index outside 0 to getUpgradeCount() - 1.
   */
  public static Integer getUpgradeImage(int index) {
    return upgradeImages.get(index);
  }

  public static int getScoresUpgradeIndex() {
    // With the current list order this returns 4, the last position.
    return upgradeImages.indexOf(R.drawable.upgrade_scores);
  }
}
