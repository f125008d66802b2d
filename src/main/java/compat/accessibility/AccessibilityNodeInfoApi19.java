package compat.accessibility;

import android.annotation.TargetApi;
import android.view.accessibility.AccessibilityNodeInfo;

@TargetApi(19)
class AccessibilityNodeInfoApi19 {
	public static void setCollectionInfo2(Object info, Object collectionInfo) {
		((AccessibilityNodeInfo)info).setCollectionInfo((AccessibilityNodeInfo.CollectionInfo)collectionInfo);
	}

	public static void setCollectionItemInfo2(Object info, Object collectionItemInfo) {
		((AccessibilityNodeInfo)info).setCollectionItemInfo((AccessibilityNodeInfo.CollectionItemInfo)collectionItemInfo);
	}
}
