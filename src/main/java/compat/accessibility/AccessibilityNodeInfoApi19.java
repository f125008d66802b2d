/*
 * Casts an untyped node, and an untyped collection or collection-item descriptor, to their
 * platform types and attaches the descriptor to the node; a wrong type throws ClassCastException.
 */
package compat.accessibility;

import android.annotation.TargetApi;
import android.view.accessibility.AccessibilityNodeInfo;

@TargetApi(19)
class AccessibilityNodeInfoApi19 {
	public static void setCollectionInfo(Object info, Object collectionInfo) {
		((AccessibilityNodeInfo)info).setCollectionInfo((AccessibilityNodeInfo.CollectionInfo)collectionInfo);
	}

	public static void setCollectionItemInfo(Object info, Object collectionItemInfo) {
		((AccessibilityNodeInfo)info).setCollectionItemInfo((AccessibilityNodeInfo.CollectionItemInfo)collectionItemInfo);
	}
}
