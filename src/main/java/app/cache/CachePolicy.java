package app.cache;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * How a JSON reply is kept in Volley's cache: DEFAULT follows the reply's HTTP cache headers;
 * MEMORY and DISK keep it for the app's own short and long spans whatever the headers say.
 */
public enum CachePolicy {
    DEFAULT(0),
    MEMORY(5 * 60 * 1000L),
    DISK(24 * 60 * 60 * 1000L);

    private final long keepMs;

    CachePolicy(long keepMs) {
        this.keepMs = keepMs;
    }

    public Cache.Entry parseCacheEntry(NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        if (entry != null && keepMs > 0) {
            long now = System.currentTimeMillis();
            entry.softTtl = now + keepMs;
            entry.ttl = now + keepMs;
        }
        return entry;
    }
}
