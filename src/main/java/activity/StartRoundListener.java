/*
 * Final step of the round-starting flow, called by RoundLoader with a round id. It always
 * dismisses the spinner and does nothing more once the activity is going away. With showPrevRound
 * set and an id above 0 it opens game setup to continue that round; otherwise it starts a round
 * with the id as given.
 */
package activity;

import app.session.RoundLoader;
import app.setup.GameSetupBuilder;
import com.valrelio.mobile.core.app.round.PlayGolfActivity;
import com.valrelio.mobile.core.entities.Course;

class StartRoundListener implements RoundLoader.RoundCallback {

  final StartRoundCallback callback;

  StartRoundListener(StartRoundCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onRoundReady(long roundId) {
    callback.drawer.dismissProgress();
    if (callback.drawer.isDestroyed() || callback.drawer.isFinishing()) {
    } else if (callback.showPrevRound && roundId > 0) {

      Course c = ContentActivity.loadScore(callback.drawer, roundId);
      // The map is offered only when the course has hole images or is mapped without them, and its
      // version id is above 0.
      new GameSetupBuilder(callback.drawer, roundId)
          .setNewRound(false)
              .setContinueRound(true)
              .setMapAvailable((c.hasHoleImage() || c.isMappedWithoutImage()) && c.getCourseVersionId() > 0)
          .setCourseVersionId(c.getCourseVersionId())
          .start();

    } else {
      PlayGolfActivity.startRound(callback.drawer, roundId);
    }
  }
}
