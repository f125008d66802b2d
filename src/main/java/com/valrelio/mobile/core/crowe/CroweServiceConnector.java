/*
 * Binds to CroweCourseService when constructed and forwards course requests to it, holding at most
 * one request until onServiceConnected arrives. A second request made before the connection
 * replaces the first, and the first callback is then never called. disconnect drops any pending
 * request, unbinds if the bind succeeded and clears the service reference; release and loadCourse
 * simply call disconnect and requestCourse.
 */
package com.valrelio.mobile.core.crowe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a screen to CroweCourseService. A course requested before the service is connected is
 * loaded once it connects.
 */
public class CroweServiceConnector implements ServiceConnection {

    private final Context context;
    private boolean bound;
    private CroweCourseService service;
    private long pendingVersionId;
    private CroweCourseService.CourseCallback pendingCallback;

    public CroweServiceConnector(Context context) {
        this.context = context;
        // Records whether bindService succeeded so that disconnect unbinds only a binding that
        // exists.
        this.bound = context.bindService(new Intent(context, CroweCourseService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * True while the service is not connected.
     */
    public boolean isUnavailable() {
        return service == null;
    }

    public void requestCourse(long courseVersionId, CroweCourseService.CourseCallback callback) {
        if (service != null) {
            service.loadCourse(courseVersionId, callback);
        } else {
            pendingVersionId = courseVersionId;
            pendingCallback = callback;
        }
    }

    public void loadCourse(long courseVersionId, CroweCourseService.CourseCallback callback) {
        requestCourse(courseVersionId, callback);
    }

    public void disconnect() {
        // Clearing the callback first means a connection that still arrives does not start a
        // pending load.
        pendingCallback = null;
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
        service = null;
    }

    public void release() {
        disconnect();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((CroweCourseService.LocalBinder) binder).getService();
        // The pending slot is cleared after the load starts so the request runs only once.
        if (pendingCallback != null) {
            service.loadCourse(pendingVersionId, pendingCallback);
            pendingCallback = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Requests made while the service is gone are held as pending until onServiceConnected
        // runs again.
        service = null;
    }
}
