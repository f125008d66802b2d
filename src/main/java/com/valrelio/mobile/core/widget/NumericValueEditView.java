/*
 * A numeric editor with minus and plus buttons around a value text, inflated from a layout and
 * wired by its ViewBinder. A ValueDescriptor supplies min, max and startValue, and it must be set
 * before values are stepped, read or set. A ValueUpdaterTask runs on its own thread from attach
 * until detach. setValue clamps the value and posts the text refresh and listener notification
 * through a Handler.
 */
package com.valrelio.mobile.core.widget;

import android.content.Context;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.valrelio.mobile.core.listener.ValueChangeListener;
import com.valrelio.skycaddie.R;

public class NumericValueEditView extends LinearLayout {

    ValueUpdaterTask valueUpdater;
    @Bind(R.id.btn_minus) Button mBtnMinus;
    @Bind(R.id.btn_plus) Button mBtnPlus;
    @Bind(R.id.txt_value) TextView mTxtValue;
    /**
     * Created with no looper argument, so it uses the constructing thread's looper, and posted
     * tasks run there whichever thread calls setValue.
     */
    private final Handler handler;
    /**
     * Stays false until setValue runs; while false, getValue returns min and stepping starts from
     * startValue or one end.
     */
    private boolean valueSet;
    ValueDescriptor descriptor;
    ValueChangeListener changeListener;
    double value;
    private Thread updaterThread;

    public NumericValueEditView(Context context) {
        super(context);
        this.handler = new Handler();
        this.valueSet = false;

        initView(context);
    }

    // When mod is set, values past one end of the range wrap around to the other end
    private double clampValue(boolean mod, double value) {
        if (!mod) return value;
        if (value > this.descriptor.max) return this.descriptor.min;
        if (value < this.descriptor.min) return this.descriptor.max;
        else return value;
    }


    private void initView(Context ctx) {
        // Binding has to follow inflation and come before the listener setup, because the button
        // fields are null until ButterKnife.bind fills them.
        inflate(ctx, R.layout.view_num_value_editor, this);
        ButterKnife.bind(this);
        bindMinusListeners();
        bindPlusListeners();
        bindTextListeners();
    }

    private void startUpdater() {
        this.valueUpdater = new ValueUpdaterTask(this);
        this.updaterThread = new Thread(this.valueUpdater);
        this.updaterThread.start();
    }

    /**
     * Relies on startUpdater having already run on attach, since updaterThread is null before
     * that.
     */
    final void restartUpdaterIfTerminated() {
        if (this.updaterThread.getState() == Thread.State.TERMINATED) {
            startUpdater();
        }
    }

    private void bindPlusListeners() {
        this.mBtnPlus.setOnTouchListener(new PlusTouchListener(this));
        this.mBtnPlus.setOnClickListener(new PlusClickListener(this));
        this.mBtnPlus.setOnLongClickListener(new PlusLongClickListener(this));
    }

    private void bindMinusListeners() {
        this.mBtnMinus.setOnClickListener(new MinusClickListener(this));
        this.mBtnMinus.setOnLongClickListener(new MinusLongClickListener(this));
        this.mBtnMinus.setOnTouchListener(new MinusTouchListener(this));
    }

    private void bindTextListeners() {
        this.mTxtValue.setOnClickListener(new ValueTextClickListener(this));
    }

    public double getSteppedValue(float dir) {
        return computeSteppedValue(dir, false);
    }

    /**
     * When a value is set, 5 with dir +1 gives 6. When it is unset and startValue is 3, dir -1
     * gives 2. A startValue of exactly 0 counts as none, so a positive dir returns min and any
     * other returns max.
     */
    public double computeSteppedValue(float dir, boolean mod) {
        if (isValueSet()) {
            return clampValue(mod, this.value + dir);
        } else {
            if (this.descriptor.startValue != 0.0F) {
                return clampValue(mod, this.descriptor.startValue + dir);
            } else {
                if (dir > 0.0F) return this.descriptor.min;
                else return this.descriptor.max;
            }
        }
    }

    public boolean isValueSet() {
        return this.valueSet;
    }

    public double getValue() {
        if (isValueSet()) {
            return this.value;
        } else {
            return this.descriptor.min;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startUpdater();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the task on detach; the next attach starts a fresh task and thread.
        this.valueUpdater.cancel();
    }

    /**
     * Swapping descriptors drops any earlier value, because valueSet resets and the text shows the
     * empty placeholder.
     */
    public void setDescriptor(ValueDescriptor descriptor) {
        this.descriptor = descriptor;
        this.valueSet = false;
        this.mTxtValue.setText(ValueStrings.emptyValue);
    }

    public void setOnChangeListener(ValueChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setValue(double value) {
        // Clamps to the nearest bound rather than wrapping, so with range 0 to 10, 12 becomes 10.
        if (value < this.descriptor.min) value = this.descriptor.min;
        if (value > this.descriptor.max) value = this.descriptor.max;
        this.valueSet = true;
        this.value = value;
        this.handler.post(new UpdateTextTask(this));

        // Notification is queued only when a listener is registered at the time of the call.
        if (this.changeListener != null) this.handler.post(new NotifyListenerTask(this));
    }

}
