/*
 * Checks how SkyApp builds its server URIs from the server_address preference through the
 * ServerConfig singleton. With no setting the default address is used and written back to the
 * preferences. A stored address is read when the config is built anew, and setServerAddress
 * changes both the URIs and the stored setting.
 */
package com.valrelio.mobile.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SkyAppTest {
    private Context context;

    @Before
    public void forgetServerConfig() throws Exception {
        // ServerConfig is a process-wide singleton: each test builds it anew from the preferences.
        Field instance = SkyApp.ServerConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void serverAddressComesFromTheSettingOrTheDefaultString() {
        SkyApp app = SkyApp.getInstance();
        // The flag picks https or http; the host, port and api4 path stay the same.
        assertEquals("https://localhost:8443/api4", app.getServerUri(true).toString());
        assertEquals("http://localhost:8443/api4", app.getServerUri(false).toString());
        assertEquals("https://localhost:8443/mms", app.getMmsServerApi().toString());
        // The defaults are written back to the settings.
        assertEquals("localhost:8443", AppPreferences.getPreferences(context).getString("server_address", null));

        // The cached config is cleared before the preference is written, so the next getServerUri
        // builds it from the new address.
        forgetAndSet("server_address", "courses.example.test:9443");
        assertEquals("https://courses.example.test:9443/api4", app.getServerUri(true).toString());

        SkyApp.ServerConfig.getInstance(context).setServerAddress("other.example.test");
        // An address without a port gives a URI without one.
        assertEquals("https://other.example.test/api4", app.getServerUri(true).toString());
        assertEquals("other.example.test", AppPreferences.getPreferences(context).getString("server_address", null));
    }

    private void forgetAndSet(String key, String value) {
        // forgetServerConfig declares Exception, so its failures are wrapped as an AssertionError
        // and this helper needs no throws clause.
        try {
            forgetServerConfig();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        AppPreferences.getPreferences(context).edit().putString(key, value).commit();
    }
}
