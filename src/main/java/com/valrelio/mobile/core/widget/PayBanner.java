/*
 * Image banner shown only while UserStatus reports no full access; tapping it opens
 * PremiumUpgradeActivity. The activity is started from a headless UpgradeResultFragment, which
 * removes itself once a result arrives. Visibility is set at construction and checked again on
 * every onDraw.
 */
package com.valrelio.mobile.core.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valrelio.mobile.core.app.PremiumUpgradeActivity;
import com.valrelio.skycaddie.R;

import app.session.BannerRotator;
import app.session.UserStatus;

public class PayBanner extends ImageView
  implements View.OnClickListener
{
  private FragmentManager fragmentManager;

  public PayBanner(Context context, AttributeSet attrs)
  {
    this(context, attrs, R.attr.payBannerStyle);
  }

  public PayBanner(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    refreshVisibility();
  }

  private void ensureFragmentManager()
  {
    if (fragmentManager == null)
      fragmentManager = ((Activity)getContext()).getFragmentManager();
  }

  public void refreshVisibility() {
    if (!UserStatus.getInstance().hasFullAccess()) {
      setVisibility(View.VISIBLE);
      this.setOnClickListener(this);
      // Skipped in the layout editor, where BannerRotator is not consulted.
      if (!isInEditMode()) 
        setImageResource(BannerRotator.nextBanner());
      
    }
    else 
        setVisibility(View.GONE);
    
  }

  @Override
  public void onClick(View view)
  {
    ensureFragmentManager();

    // Headless fragment that receives the upgrade result and then removes itself
    UpgradeResultFragment fragment = new UpgradeResultFragment();
    fragmentManager.beginTransaction().add(fragment, "FRAGMENT_TAG").commit();
    // Runs the add now, so the fragment is attached before startActivityForResult, which fails on
    // an unattached fragment.
    fragmentManager.executePendingTransactions();

    final Intent intent = new Intent(getContext(), PremiumUpgradeActivity.class);
    // Tells the upgrade screen the index that BannerRotator holds at the time of the tap.
    intent.putExtra("EXTRA_SCREEN_INDEX", BannerRotator.getIndex());
    fragment.startActivityForResult(intent, 3333);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    setVisibility(UserStatus.getInstance().hasFullAccess() ? View.GONE : View.VISIBLE);
  }

  public static class UpgradeResultFragment extends Fragment
  {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      super.onActivityResult(requestCode, resultCode, data);
      // Removes itself whatever the request or result code, so no fragment is left behind once a
      // result arrives.
      getFragmentManager().beginTransaction().remove(this).commit();
    }
  }
}
