/*
 * Static helpers that cast a record passed as Object to AccessibilityRecord and set its largest
 * horizontal or vertical scroll offset.
 */
package compat.accessibility;

import android.annotation.TargetApi;
import android.view.accessibility.AccessibilityRecord;

@TargetApi(15)
class AccessibilityRecordMaxScroll {
	public static void setMaxScrollX(Object record, int maxScrollX) {
		((AccessibilityRecord)record).setMaxScrollX(maxScrollX);
	}

	public static void setMaxScrollY(Object record, int maxScrollY) {
		((AccessibilityRecord)record).setMaxScrollY(maxScrollY);
	}
}
