/*
 * Static helpers that read fields of a framework PlaybackState, or of one of its CustomAction
 * entries, handed over as a plain Object, so callers can hold those instances without naming API
 * 21 types. Each method casts its argument and returns the framework getter's value unchanged. An
 * argument of another type fails with ClassCastException. Callers should reach these methods only
 * on API 21 or later, where PlaybackState exists.
 */
package app.media.compat2;

import android.annotation.TargetApi;
import android.media.session.PlaybackState;
import android.os.Bundle;

import java.util.List;

@TargetApi(value=21)
class PlaybackStateApi21 {
    PlaybackStateApi21() {
    }

    public static long getActions(Object object) {
        return ((PlaybackState)object).getActions();
    }

    public static long getActiveQueueItemId(Object object) {
        return ((PlaybackState)object).getActiveQueueItemId();
    }

    public static long getBufferedPosition(Object object) {
        return ((PlaybackState)object).getBufferedPosition();
    }

    /**
     * The framework list comes back typed as List<Object>. Its elements are CustomAction
     * instances, which the nested helpers below accept.
     */
    public static List<Object> getCustomActions(Object object) {
        return (List)(List<Object>)((Object)((PlaybackState)object).getCustomActions());
    }

    public static CharSequence getErrorMessage(Object object) {
        return ((PlaybackState)object).getErrorMessage();
    }

    public static long getLastPositionUpdateTime(Object object) {
        return ((PlaybackState)object).getLastPositionUpdateTime();
    }

    public static float getPlaybackSpeed(Object object) {
        return ((PlaybackState)object).getPlaybackSpeed();
    }

    public static long getPosition(Object object) {
        return ((PlaybackState)object).getPosition();
    }

    public static int getState(Object object) {
        return ((PlaybackState)object).getState();
    }

    /**
     * Uses the same cast-and-read pattern for single custom actions, such as the elements returned
     * by getCustomActions.
     */
    static final class CustomActionApi21 {
        public static String getAction(Object object) {
            return ((PlaybackState.CustomAction)object).getAction();
        }

        public static Bundle getExtras(Object object) {
            return ((PlaybackState.CustomAction)object).getExtras();
        }

        public static int getIcon(Object object) {
            return ((PlaybackState.CustomAction)object).getIcon();
        }

        public static CharSequence getName(Object object) {
            return ((PlaybackState.CustomAction)object).getName();
        }
    }

}
