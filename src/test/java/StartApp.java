import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.preferences.AppPreferences;
import harness.Screens;
import standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the server stand-in and points the app's server settings at
 * it, opens the manifest's launcher activity as Android would, saves a picture of the first screen
 * to target/start-screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start();
        StandInServer.trustStandIn();
        AppPreferences.getPreferences(context).edit()
                .putString("server_address", server.getServerAddress())
                .putString("mms_server_api", server.getMmsServerApi())
                .commit();
        System.out.println("Server stand-in at " + server.getServerAddress());
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names a launcher", launcher);
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();

        File picture = Screens.screenshot(activity, new File("target/start-screen.png"));
        System.out.println("Started " + screen.getName() + "; screenshot: " + picture.getAbsolutePath());
        for (String text : Screens.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        server.stop();
    }
}
