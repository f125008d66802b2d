package app.api;

import android.content.Context;

import network.RequestDispatcher;

import networkfactory.RequestDispatcherFactory;

public class InstanceProvider {
    private static volatile RequestDispatcher instance;

    public static RequestDispatcher getInstance(Context context) {
        if(instance == null) {
            synchronized (InstanceProvider.class) {
                // Checked again under the lock so that threads racing past the first check create
                // only one dispatcher.
                if(instance == null) {
                    // Uses the application context, so the shared dispatcher never holds on to an
                    // Activity.
                    instance = RequestDispatcherFactory.create(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
}
