/*
 * Shows a Menu as drawer list rows, one row per menu item in menu order. getView picks a layout by
 * item id: the version item becomes a version-text row, group header items become plain title rows
 * that isEnabled reports as disabled, and any other item becomes a row with its title and start
 * icon. getItem returns the MenuItem itself, which DrawerActivity2 casts back on click.
 */
package activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

public class DrawerMenuAdapter extends BaseAdapter {
  private final Menu menu;
  private LayoutInflater inflater;
  private Activity activity;

  public DrawerMenuAdapter(Activity activity, Menu menu) {
    this.activity = activity;
    this.menu = menu;
    this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Shows versionName followed by versionCode in parentheses; if the package lookup fails the row
   * is returned without that text.
   */
  private View buildVersionRow(ViewGroup parent) {
    TextView row = (TextView) inflater.inflate(R.layout.row_drawer_version, parent, false);
    try {
      PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      String version = pInfo.versionName + " (" + pInfo.versionCode + ")";
      row.setText("Version " + version);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return row;
  }

  private View buildTitleRow(MenuItem item, ViewGroup parent) {
    // Header titles reuse the version row layout rather than the item layout.
    TextView row = (TextView) inflater.inflate(R.layout.row_drawer_version, parent, false);
    row.setText(item.getTitle());
    return row;
  }

  private boolean isGroupHeader(MenuItem item) {
    return item.getItemId() == R.id.group_course_info ||
            item.getItemId() == R.id.group_account ||
            item.getItemId() == R.id.group_gametracker;
  }

  @Override
  public int getCount() {
    return menu.size();
  }

  @Override
  public Object getItem(int i) {
    return menu.getItem(i);
  }

  @Override
  public long getItemId(int i) {
    return menu.getItem(i).getItemId();
  }

  @Override
  public boolean isEmpty() {
    // Reports non-empty even when the menu has no items.
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    MenuItem item = (MenuItem) getItem(position);
    // A ListView does not click disabled positions, so headers never reach the drawer's item click
    // handler.
    return !isGroupHeader(item);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    MenuItem item = menu.getItem(position);

    if(item.getItemId() == R.id.mi_version) {
      return buildVersionRow(parent);
    }

    if(isGroupHeader(item)) {
      return buildTitleRow(item,parent);
    }

    TextView row = (TextView) inflater.inflate(R.layout.row_drawer_item, parent, false);
    row.setText(item.getTitle());
    // The icon goes on the start edge, so it follows right-to-left layouts.
    row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
    return row;
  }
}
