/*
 * Adds a navigation drawer to ContentActivity. Setting the layout also finds the DrawerLayout,
 * gives each edge its shadow and installs a custom action bar. notifyOpened and notifyClosed do
 * not watch the drawer themselves; they only pass the event on to the registered listeners.
 */
package activity;

import android.app.ActionBar;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.valrelio.skycaddie.R;

import java.util.Collections;
import java.util.HashSet;

public abstract class DrawerActivity extends ContentActivity
{
    DrawerLayout drawerLayout;
    /**
     * A HashSet, so adding the same listener twice registers it only once.
     */
    private HashSet<DrawerListener> listeners=new HashSet<>();
    public void addListener(DrawerListener listener)
    {
        listeners.add(listener);
    }

    public DrawerLayout getDrawerLayout()
    {
        return drawerLayout;
    }

    public void notifyClosed()
    {
        // A listener that throws is skipped, and the remaining ones are still called.
        for(DrawerListener l:Collections.unmodifiableSet(listeners))
        {
            try
            {
                l.onClosed();
            }
            catch (Exception e){}
        }
    }

    public void notifyOpened()
    {
        for(DrawerListener l:listeners)
        {
            try
            {
                l.onOpened();
            }
            catch (Exception e){}
        }
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // The layout must contain R.id.drawer_layout, because the shadow calls below use the
        // result at once.
        drawerLayout=(DrawerLayout)findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_rotated, Gravity.END);
        ActionBar ab = getActionBar();
        if(ab != null)
        {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setCustomView(R.layout.actionbar_base);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(false);
        }
    }
    public interface DrawerListener
    {
        void onOpened();
        void onClosed();
    }
}
