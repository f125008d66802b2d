/*
 * Saves and restores the selected Hole in Bundles for HoleScoreFragment, preferring saved state
 * over fragment arguments.
 */
package app.braderia;

import android.os.Bundle;

import com.valrelio.mobile.core.entities.Hole;

public class HoleStateBundle {

	static Hole getSelectedHole(Bundle arguments, Bundle savedInstanceState) {
		Hole result;
		if (savedInstanceState != null) {
			result = savedInstanceState.getParcelable(KEY_SELECTATED_HOLE);
			// The key is removed once read, so reading the same bundle again returns null.
			savedInstanceState.remove(KEY_SELECTATED_HOLE);
		} else {
			// Without saved state, the arguments must be non-null and supply the hole under "first
			// hole".
			result = arguments.getParcelable("first hole");
		}
		return result;
	}

	static void putSelectedHole(Bundle saveTo, Hole hole) {
		saveTo.putParcelable(KEY_SELECTATED_HOLE, hole);
	}

	private static final String KEY_SELECTATED_HOLE = "last selected hole";
}
