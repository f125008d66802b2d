package com.valrelio.mobile.core.app.score;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's package manager does not take package-monitor callbacks (registerPackageMonitorCallback
 * throws), which ShareActionProvider's ActivityChooserModel registers on setShareIntent. On a device
 * the monitor only tells the model of installed and removed apps; here it is not registered.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }
}
