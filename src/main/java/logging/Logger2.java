/*
 * Wraps android.util.Log with a fixed tag; forTag and getLogger each build a new instance. log
 * passes its text unchanged at debug level, while info, warn and error first run theirs through
 * String.format, so a lone % there can throw.
 */
package logging;

import android.util.Log;

/**
 * Tagged logcat output with String.format-style messages.
 */
public final class Logger2 {

    private final String tag;

    private Logger2(String tag) {
        this.tag = tag;
    }

    public static Logger2 forTag(String tag) {
        return new Logger2(tag);
    }

    public static Logger2 getLogger(String tag) {
        return new Logger2(tag);
    }

    public void log(String message) {
        Log.d(tag, message);
    }

    public void info(String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
