/*
 * Spinner that starts with no selection and renders its prompt text for the negative position.
 * setAdapter wraps the given adapter in a dynamic SpinnerAdapter proxy and then sets AdapterView's
 * hidden selection fields to -1 by reflection. The proxy's handler answers getView for a negative
 * position with an inflated TextView holding getPrompt(), and forwards every other call to the
 * real adapter.
 */
package com.valrelio.mobile.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PromptValueSpinner extends Spinner
{
  public PromptValueSpinner(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  protected SpinnerAdapter wrapAdapter(SpinnerAdapter adapter)
  {
    // The proxy implements only SpinnerAdapter and its parent interfaces, so other interfaces of
    // the wrapped adapter are not visible through it; the adapter must be non-null because its
    // class loader is read.
    return (SpinnerAdapter)Proxy.newProxyInstance(adapter.getClass().getClassLoader(), new Class[] { SpinnerAdapter.class }, new PromptAdapterHandler(adapter));
  }

  @Override
  public void setAdapter(SpinnerAdapter adapter)
  {
    super.setAdapter(wrapAdapter(adapter));
    // Reset the selection to -1 so that the prompt view is shown
    try
    {
      // These are non-public AdapterView methods found by name; if a lookup or call fails, a
      // RuntimeException is thrown after the adapter is already installed.
      Method setNextMethod = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", new Class[] { Integer.TYPE });
      setNextMethod.setAccessible(true);
      setNextMethod.invoke(this, new Object[] { Integer.valueOf(-1) });

      Method setSelectedMethod = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", new Class[] { Integer.TYPE });
      setSelectedMethod.setAccessible(true);
      setSelectedMethod.invoke(this, new Object[] { Integer.valueOf(-1) });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected class PromptAdapterHandler
    implements InvocationHandler
  {
    protected SpinnerAdapter adapter;
    /**
     * Resolved once, so invoke can recognise getView calls by Method equality.
     */
    protected Method getViewMethod;

    protected PromptAdapterHandler(SpinnerAdapter adapter)
    {
      this.adapter = adapter;
      try
      {
        getViewMethod = SpinnerAdapter.class.getMethod("getView", new Class[] { Integer.TYPE, View.class, ViewGroup.class });
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    protected View createPromptView(int position, View convertView, ViewGroup parent)
    {
      if (position < 0) {
        TextView textView = (TextView)((LayoutInflater)PromptValueSpinner.this
        		.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        		.inflate(R.layout.simple_spinner_item_univers_right, parent, false);
        textView.setText(getPrompt());
        return textView;
      }
      return adapter.getView(position, convertView, parent);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      try {
        // For getView(-1, ...) the real adapter is never called; getView(2, ...) and every other
        // method go to it unchanged.
        if ((method.equals(getViewMethod)) && (((Integer)args[0]).intValue() < 0))
        {
          return createPromptView(((Integer)args[0]).intValue(), (View)args[1], (ViewGroup)args[2]);
        }
        return method.invoke(adapter, args);
      }
      catch (InvocationTargetException e) {
        // Rethrows the adapter's own exception instead of the reflection wrapper, so callers see
        // the original type.
        throw e.getTargetException();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
}
