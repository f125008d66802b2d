package app.util3;

import android.net.Uri;

/**
 * Content URIs of the app's provider: content://com.valrelio.mobile.AppProvider/table[/id[/sub[/id]]].
 */
public final class ProviderUriBuilder {

    private ProviderUriBuilder() {
    }

    public static Uri buildTableUri(String table) {
        return Uri.withAppendedPath(AppLinks.providerUri, table);
    }

    public static Uri buildItemUri(String table, long id) {
        return buildTableUri(table).buildUpon().appendPath(String.valueOf(id)).build();
    }

    public static Uri buildSubItemUri(String table, long id, String subTable) {
        return buildItemUri(table, id).buildUpon().appendPath(subTable).build();
    }

    public static Uri buildNestedItemUri(String table, long id, String subTable, long subId) {
        return buildSubItemUri(table, id, subTable).buildUpon().appendPath(String.valueOf(subId)).build();
    }
}
