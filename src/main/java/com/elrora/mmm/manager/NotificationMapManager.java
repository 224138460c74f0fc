/*
 * Tracks notification ids across refresh passes in one static map that all instances share. A pass
 * first calls markAllForDeletion, then containsId for each current id: an id already present
 * becomes OLD, and a new one is added as NEW. Ids still marked FOR_DELETION after the pass are
 * returned by getMarkedNotificationIdList and can be dropped with removeId.
 */
package com.elrora.mmm.manager;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class NotificationMapManager {

	private static SparseArray<NotificationState> notificationStateMap = new SparseArray<NotificationMapManager.NotificationState>();

	private enum NotificationState {
		NEW, OLD, FOR_DELETION;
	}

	public void markAllForDeletion() {
		for (int i = 0; i < notificationStateMap.size(); i++) {
			notificationStateMap.setValueAt(i, NotificationState.FOR_DELETION);
		}
	}

	/**
	 * This check always stores the id, so calling it again with the same new id returns true.
	 */
	public boolean containsId(Integer i) {
		if (notificationStateMap.get(i) != null) {
			notificationStateMap.put(i, NotificationState.OLD);
			return true;
		} else {
			notificationStateMap.put(i, NotificationState.NEW);
			return false;
		}
	}

	/**
	 * Returns the ids of all notifications that are marked for deletion.
	 */
	public List<Integer> getMarkedNotificationIdList() {
		List<Integer> markedNotificationIdList = new ArrayList<Integer>();
		for (int i = 0; i < notificationStateMap.size(); i++) {
			if (NotificationState.FOR_DELETION.equals(notificationStateMap.valueAt(i))) {
				markedNotificationIdList.add(notificationStateMap.keyAt(i));
			}
		}
		return markedNotificationIdList;
	}

	public void removeId(int notificationId) {
		notificationStateMap.remove(notificationId);
	}

}
