/*
 * Provides a minus/value/plus widget for editing a number within a ValueRange. A tap steps by one
 * step and wraps past the ends. A long press hands stepping to a background Repeater thread that
 * ticks every 200 ms with growing steps until release. Tapping the placeholder loads the range's
 * initial value. setDescriptor must come before any button use, since the handlers and setValue
 * read the descriptor. setValue clamps and stores the value, then posts the text update and change
 * callback to the handler, so they run on the thread that built the view even when the repeater
 * calls it.
 */
package value.editor;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

import server.ServerTask.ResultCallback;

public class NumValueEditor extends LinearLayout {

	private final Handler handler = new Handler();

	/** Number value. */
	private double value;

	/** Value descriptor. */
	private ValueRange descriptor;

	/** Change listener. */
	private ResultCallback<NumValueEditor> changeListener;

	/** If the value is actually set. */
	private boolean valueSet = false;

	TextView valueText;

	Button minusButton;

	Button plusButton;

	private Repeater repeater;

	private Thread repeatThread;

	public NumValueEditor(final Context ctx) {
		super(ctx);

		init(ctx);
	}

	private class Repeater implements Runnable {

		private final Object lock = new Object();

		private boolean paused = true;

		private boolean running = true;

		private long tickCount;

		private long lastTickTime;

		private int stepCount;

		private void resume() {
			synchronized (lock) {
				paused = false;
				lock.notify();
			}
		}

		public void stop() {
			synchronized (lock) {
				running = false;
				lock.notify();
			}
		}

		public void stepDown() {
			stepCount = -1;
			resume();
		}

		public void stepUp() {
			stepCount = 1;
			resume();
		}

		public void reset() {
			synchronized (lock) {
				paused = true;
				lastTickTime = 0;
				tickCount = 0;
			}
		}

		@Override
		public void run() {

			// Without a descriptor the thread ends at once; ensureRepeating starts a new one on
			// the next long press.
			if (descriptor == null) {
				return;
			}
			// Ticks needed before the step reaches its plateau; factor makes tickCount² × factor
			// equal this count at tick 20. E.g. max 300, step 1: snapped max 30, factor 30/400 =
			// 0.075; tick 6 gives round(2.7) = 3 steps, tick 20 gives 30.
			final int tickPlateauCount = Math.round(descriptor.getSnappedMax() / descriptor.step);
			final double tickInterval = 20;
			float tickStep = descriptor.step;
			final double factor = tickPlateauCount / Math.pow(20, 2);

			while (running) {
				try {
					synchronized (lock) {
						// While paused the thread waits for resume or stop; continue re-checks
						// running after waking.
						if (paused) {
							if (running) {
								lock.wait();
							}
							continue;
						}
					}
					final long now = System.currentTimeMillis();
					// Ticks at most every 200 ms (tickInterval × 10); the first tick after reset
					// fires at once since lastTickTime is 0.
					if (now - lastTickTime < tickInterval * 10) {
						continue;
					}
					else {
						// A fresh press starts again at the base step, since reset zeroes
						// tickCount.
						if (tickCount == 0) {
							tickStep = descriptor.step;
						}
						// Unclamped here, so setValue saturates at min or max instead of wrapping.
						setValue(stepBy(stepCount * tickStep));
						lastTickTime = now;
						tickCount++;
						final double dampedFactor = tickCount * tickCount * factor;
						final float newTickStepSize = descriptor.step * Math.round(dampedFactor);
						final float maxTickStepSize = descriptor.getSnappedMax();
						// Keeps the step between one step and the snapped max.
						tickStep = Math.max(Math.min(newTickStepSize, maxTickStepSize), descriptor.step);
					}
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void init(final Context ctx) {
		inflate(ctx, R.layout.view_num_value_editor, this);

		minusButton = (Button) findViewById(R.id.btn_minus);
		plusButton = (Button) findViewById(R.id.btn_plus);
		valueText = (TextView) findViewById(R.id.txt_value);

		setupMinusListeners();
		setupPlusListeners();
		setupTextListeners();
	}

	/**
	 * Creates minus-button listeners (includes long click).
	 */
	private void setupMinusListeners() {

		minusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				setValue(computeValue(-descriptor.step, true));
			}
		});
		minusButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {
				ensureRepeating();

				repeater.stepDown();

				return true;
			}
		});

		minusButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Release, cancel or outside pauses the repeater and clears its tick count;
				// returning false keeps click and long-click handling working.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					repeater.reset();
				}
				return false;
			}
		});
	}

	/**
	 * Creates plus-button listeners (includes long click).
	 */
	private void setupPlusListeners() {

		plusButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					repeater.reset();
				}
				return false;
			}
		});

		plusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				setValue(computeValue(descriptor.step, true));
			}
		});

		plusButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {
				ensureRepeating();

				repeater.stepUp();

				return true;
			}
		});
	}

	private void ensureRepeating() {
		if (repeatThread.getState() == Thread.State.TERMINATED) {
			startRepeating();
		}
	}

	private void setupTextListeners() {
		valueText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the placeholder is replaced; tapping a shown value does nothing.
				if ((valueText.getText().toString().equalsIgnoreCase(EditorDefaults.emptyText))) {
					setValue(descriptor.initial);
				}
			}
		});

	}

	private void startRepeating() {
		repeater = new Repeater();
		repeatThread = new Thread(repeater);
		repeatThread.start();
	}

	public double getValue() {
		// An unset editor reports the range minimum.
		return isValueSet() ? value : descriptor.min;
	}

	public double stepBy(final float increase) {
		return computeValue(increase, false);
	}

	public double computeValue(final float increase, final boolean clamp) {
		final double newValue;
		if (isValueSet()) {
			newValue = value + increase;
		} else {
			// Unset with a zero initial value, the first step jumps to an end: plus goes to min,
			// minus to max.
			if (descriptor.initial == 0) {
				return increase > 0 ? descriptor.min : descriptor.max;
			}
			newValue = descriptor.initial + increase;
		}
		return clampValue(clamp, newValue);
	}

	private double clampValue(final boolean clamp, final double value) {
		if (clamp) {
			final float hi = descriptor.max;
			final float lo = descriptor.min;

			// Wraps rather than saturates: above max gives min, below min gives max, so a tap on
			// plus at the top lands on the bottom.
			return (value > hi) ? lo :  value < lo ? hi : value;
		}
		return value;
	}

	public boolean isValueSet() {
		return valueSet;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		startRepeating();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		repeater.stop();
	}

	public void setDescriptor(final ValueRange descriptor) {
		this.descriptor = descriptor;
		// A new range discards the old value and shows the placeholder.
		this.valueSet = false;
		valueText.setText(EditorDefaults.emptyText);
	}

	public void setOnChangeListener(final ResultCallback<NumValueEditor> listener) {
		changeListener = listener;
	}

	public void setValue(double newValue) {

		if (newValue < descriptor.min) {
			newValue = descriptor.min;
		}
		if (newValue > descriptor.max) {
			newValue = descriptor.max;
		}

		this.valueSet = true;
		this.value = newValue;

		final Runnable fireTextEvents = new Runnable() {

			@Override
			public void run() {
				// Reads value when run, so queued updates show the latest value.
				valueText.setText(descriptor.formatValue(value, getContext()));
			}
		};
		handler.post(fireTextEvents);

		if (changeListener != null) {
			final Runnable callChangeListener = new Runnable() {

				@Override
				public void run() {
					changeListener.onResult(NumValueEditor.this);
				}
			};
			handler.post(callChangeListener);
		}
	}
}
