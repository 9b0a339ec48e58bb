/*
 * Registration side of a listener group: add and remove sync progress listeners.
 */
package com.valrelio.sync.service.status;

import com.valrelio.sync.synchronize.SyncProgressListener;

public interface SyncStateListenersGroup {
	void add(SyncProgressListener listener);

	boolean remove(SyncProgressListener listener);
}
