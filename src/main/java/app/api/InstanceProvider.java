/*
 * Holds one shared Volley RequestQueue, created from the application context on the first call and
 * returned to every later caller. The volatile field plus the double-checked lock keep creation to
 * a single instance.
 */
package app.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class InstanceProvider {
    private static volatile RequestQueue instance;

    public static RequestQueue getInstance(Context context) {
        if(instance == null) {
            synchronized (InstanceProvider.class) {
                if(instance == null) {
                    instance = Volley.newRequestQueue(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
}
