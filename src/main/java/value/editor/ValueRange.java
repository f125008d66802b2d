/*
 * Holds the bounds, step and initial value for a numeric editor and formats values through a
 * distance formatter.
 */
package value.editor;

import android.content.Context;

import app.round.DistanceFormatter;

public class ValueRange extends EditorDefaults {

	private final DistanceFormatter formatter;

	public final float min;

	public final float max;

	public final float step;

	public final float initial;

	public ValueRange(DistanceFormatter formatter, float min, float max, float step, float initial) {
		this.formatter = formatter;
		this.min = min;
		this.max = max;
		this.step = step;
		this.initial = initial;
	}

	/**
	 * A tenth of max floored to a multiple of step, e.g. max 255, step 5 gives 25.
	 */
	public float getSnappedMax() {
		return (float) Math.floor((max / 10) / step) * step;
	}

	public String formatValue(double value, Context context) {
		return formatter.format(value, context);
	}
}
