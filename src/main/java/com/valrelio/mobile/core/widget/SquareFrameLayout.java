package com.valrelio.mobile.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Height always equals the measured width; any height from layout params is ignored.
 */
public class SquareFrameLayout extends FrameLayout
{
  public SquareFrameLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  // Measures with the width spec for both dimensions to keep the layout square
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }
}
