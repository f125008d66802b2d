package app.util3;

import android.net.Uri;

public final class AppLinks {

    /**
     * Root of the app's own content provider (authority com.valrelio.mobile.AppProvider).
     */
    public static final Uri providerUri = Uri.parse("content://com.valrelio.mobile.AppProvider");

    private AppLinks() {
    }
}
