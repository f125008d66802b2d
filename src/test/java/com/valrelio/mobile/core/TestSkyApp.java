package com.valrelio.mobile.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;

import com.valrelio.mobile.core.crowe.CroweCourseService;
import com.valrelio.mobile.core.device.SGDeviceService;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Robolectric runs this in place of SkyApp (its "Test" + application name convention). Before the
 * real SkyApp.onCreate runs, it does what Android itself would: it lets bindService reach the
 * real services' binders.
 */
public class TestSkyApp extends SkyApp {
    /**
     * The process-wide singletons of the app. Android gives every cold start a new process;
     * Robolectric keeps one class loader for all tests, so each test starts with these cleared.
     */
    private static final String[][] PROCESS_STATE = {
            {"app.database.AppDatabase", "instance"},
            {"com.valrelio.mobile.core.preferences.UserSettings", "sInstance"},
            {"com.valrelio.mobile.core.SkyApp$ServerConfig", "instance"},
            {"app.api.InstanceProvider", "instance"},
            {"activity.DrawerActivity2", "courseStore"},
            {"com.valrelio.mobile.core.sync.AuthenticationService", "authenticator"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
    };

    /**
     * The serial executor the app's AsyncTasks run on during this test. Each test gets its own, as
     * each process does: a task left waiting by an earlier test can't hold up this one's.
     */
    public static ExecutorService asyncTasks;

    @Override
    public void onCreate() {
        asyncTasks = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "AsyncTask");
                t.setDaemon(true);
                return t;
            }
        });
        AsyncTask.setDefaultExecutor(asyncTasks);
        for (String[] field : PROCESS_STATE) {
            try {
                Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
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
