package com.valrelio.mobile.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.valrelio.mobile.core.crowe.CroweCourseService;
import com.valrelio.mobile.core.device.SGDeviceService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;

import java.security.Security;

/**
 * Robolectric runs this in place of SkyApp (its "Test" + application name convention). Before the
 * real SkyApp.onCreate runs, it does what Android itself would: it registers the BouncyCastle
 * provider that Android ships (AES/ECB/ZeroBytePadding) and lets bindService reach the real
 * services' binders.
 */
public class TestSkyApp extends SkyApp {
    @Override
    public void onCreate() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        registerBoundService(SGDeviceService.class);
        registerBoundService(CroweCourseService.class);
        super.onCreate();
    }

    private void registerBoundService(Class<? extends Service> serviceClass) {
        Intent bind = new Intent(this, serviceClass);
        Service service = Robolectric.buildService(serviceClass, bind).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(this, serviceClass), service.onBind(bind));
    }
}
