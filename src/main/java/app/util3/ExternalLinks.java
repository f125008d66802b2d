package app.util3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valrelio.skycaddie.R;

public final class ExternalLinks {

    private ExternalLinks() {
    }

    /**
     * Opens the web page that tells more about the course views (R.string.more_info_url).
     */
    public static void openMoreInfo(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.more_info_url)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
