/*
 * Base for fragments that must live inside a ContentActivity. onAttach rejects any other host with
 * an IllegalStateException and keeps the host for getListener, which returns null again after
 * onDetach. Pause and resume are logged verbosely with the concrete class name.
 */
package activity;

import android.app.Activity;
import android.app.Fragment;
import android.util.Log;

public abstract class BaseFragment  extends Fragment {
  protected final String logTag = "!!!" + this.getClass().getSimpleName();

  private ContentActivity listener;

  public ContentActivity getListener() {
    return listener;
  }

  @Override
  public void onAttach(Activity activity) {
    if (!(activity instanceof ContentActivity)) {
      throw new IllegalStateException(logTag + " must be attached to a "
              + ContentActivity.class.getSimpleName()+ ".");
    }
    listener = (ContentActivity) activity;
    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    listener = null;
    super.onDetach();
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.v("!!!", "onPause " + this.getClass().getName());
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.v("!!!", "onResume " + this.getClass().getName());
  }
}
