/*
 * Gathers a shot's club, location, course id and the share action provider. Every setter stores
 * its value and rebuilds the plain-text share intent, but the intent is built only once all four
 * are set.
 */
package app.round;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ShareCompat;
import android.widget.ShareActionProvider;

public class ShareController {
    private final Activity activity;
    private String shotClub, location;
    private Long courseId;
    private ShareActionProvider shareProvider;

    public ShareController(Activity activity) {
        this.activity = activity;
    }

    private void updateShareIntent() {
        // Until all four are known, the provider is left as it is. After that, each setter call
        // replaces the intent with freshly built text.
        boolean updateShare = shotClub != null && courseId != null && location != null && shareProvider != null;
        if (updateShare) {
            String url = "http://courses.example/courses/course/" + courseId;
            // For example, the club "7 iron" at "Hole 3" gives "Shot 7 iron at Hole 3", followed
            // by the course's page address and a fixed tag.
            String text = "Shot " + shotClub + " at " + location + " " + url + " @ExampleGolf";
            Intent intent = ShareCompat.IntentBuilder.from(this.activity)
                .setText(text)
                .setType("text/plain")
                .getIntent();
            shareProvider.setShareIntent(intent);
        }
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
        updateShareIntent();
    }

    public void setLocation(String location) {
        this.location = location;
        updateShareIntent();
    }

    public void setShareProvider(ShareActionProvider shareProvider) {
        this.shareProvider = shareProvider;
        updateShareIntent();
    }

    public void setShotClub(String shotClub) {
        this.shotClub = shotClub;
        updateShareIntent();
    }
}
