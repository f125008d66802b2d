/*
 * Casts an Object to PlaybackState and returns its extras bundle, a getter available from API 22.
 */
package app.media.compat2;

import android.annotation.TargetApi;
import android.media.session.PlaybackState;
import android.os.Bundle;

@TargetApi(value=22)
class PlaybackStateExtrasApi22 {
    PlaybackStateExtrasApi22() {
    }

    public static Bundle getExtras(Object object) {
        return ((PlaybackState)object).getExtras();
    }
}
