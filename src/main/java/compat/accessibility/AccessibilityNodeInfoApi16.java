/*
 * Static helpers that cast an untyped object to AccessibilityNodeInfo and read or set its
 * accessibility-focus and visible-to-user flags. Callers can therefore hold node info as Object,
 * and any other type throws ClassCastException.
 */
package compat.accessibility;

import android.annotation.TargetApi;
import android.view.accessibility.AccessibilityNodeInfo;

@TargetApi(16)
class AccessibilityNodeInfoApi16 {
	public static boolean isAccessibilityFocused(Object info) {
		return ((AccessibilityNodeInfo)info).isAccessibilityFocused();
	}

	public static boolean isVisibleToUser(Object info) {
		return ((AccessibilityNodeInfo)info).isVisibleToUser();
	}

	public static void setAccessibilityFocused(Object info, boolean focused) {
		((AccessibilityNodeInfo)info).setAccessibilityFocused(focused);
	}

	public static void setVisibleToUser(Object info, boolean visible) {
		((AccessibilityNodeInfo)info).setVisibleToUser(visible);
	}
}
