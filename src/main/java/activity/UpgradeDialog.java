/*
 * Upgrade offer shown by DrawerActivity2.checkMembershipAndConnect. Confirm opens the premium
 * upgrade screen at screen index 0. Cancel dismisses and calls checkMembershipAndConnect again,
 * which, with the show flag already cleared, goes on to reload settings and connect.
 */
package activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import app.dialog.ConfirmDialog;
import com.valrelio.mobile.core.app.PremiumUpgradeActivity;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

public final class UpgradeDialog extends ConfirmDialog {

  @Override
  public CharSequence getMessage() {
    String fname = UserSettings.getInstance().firstName;
    // Greets by first name, falling back to the username when the first name is null or empty.
    String username = TextUtils.isEmpty(fname) ? UserSettings.getInstance().username : fname;
    return Html.fromHtml(getActivity().getString(R.string.upgrade_text_html, username));
  }

  @Override
  public String getNegativeButtonText() {
    return getActivity().getString(R.string._continue);
  }

  @Override
  public String getTitle() {
    return getActivity().getString(R.string.upgrade_title);
  }

  @Override
  public String getPositiveButtonText() {
    return getActivity().getString(R.string.ugrade_ok);
  }

  @Override
  public void onConfirm() {
    this.dismiss();
    Intent intent = new Intent(getActivity(), PremiumUpgradeActivity.class);
    intent.putExtra("EXTRA_SCREEN_INDEX", 0);
    startActivity(intent);
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    this.dismiss();
    ((DrawerActivity2) getActivity()).checkMembershipAndConnect();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Lets links in the HTML message respond to taps.
    TextView dv = (TextView) getDialog().findViewById(android.R.id.message);
    dv.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
