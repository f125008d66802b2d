/*
 * Confirmation dialog for signing out, with its texts taken from string resources. Confirm
 * dismisses it and calls onSignOut on the host activity, which must implement SignOutListener or
 * the cast fails; cancel only dismisses.
 */
package activity;

import android.content.DialogInterface;

import app.dialog.ConfirmDialog;
import com.valrelio.skycaddie.R;

public class SignOutDialog extends ConfirmDialog {

  @Override
  public String getMessage() {
    return getActivity().getString(R.string.signout_confirm_message);
  }

  @Override
  public String getNegativeButtonText() {
    return getActivity().getString(R.string.cancel);
  }

  @Override
  public String getTitle() {
    return getActivity().getString(R.string.sign_out);
  }

  @Override
  public String getPositiveButtonText() {
    return getActivity().getString(R.string.sign_out);
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    super.onCancel(dialogInterface);
    dismiss();
  }

  @Override
  public void onConfirm() {
    dismiss();
    ((SignOutListener) getActivity()).onSignOut();
  }

  public interface SignOutListener {
    void onSignOut();
  }
}
