/*
 * Relays every SyncProgressListener callback to each registered listener, so sync code can report
 * to a single object that is itself a listener. Listeners are called in registration order. An
 * exception thrown by one listener is swallowed so that the rest still receive the event.
 */
package com.valrelio.sync.service.status;

import com.valrelio.sync.synchronize.SyncException;
import com.valrelio.sync.synchronize.SyncProgressListener;

import java.util.ArrayList;
import java.util.List;

public class SyncProgressListenersGroupImpl
	implements SyncStateListenersGroup, SyncProgressListener {
	private final List<SyncProgressListener> mListeners;

	public SyncProgressListenersGroupImpl() {
		mListeners = new ArrayList<>();
	}

	@Override
	public void add(final SyncProgressListener listener) {
		// Duplicates are detected with equals, so a listener is registered at most once and gets
		// each event once.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public boolean remove(final SyncProgressListener listener) {
		// Returns false when the listener was not registered.
		return mListeners.remove(listener);
	}

	@Override
	public void onStarted() {
		for (final SyncProgressListener listener : mListeners) {
			// Catching per listener keeps one failing listener from stopping delivery to the
			// others; the same holds for every callback below.
			try {
				listener.onStarted();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onProgress(final int stepId, final float progress, final float overall) {
		for (final SyncProgressListener listener : mListeners) {
			try {
				listener.onProgress(stepId, progress, overall);
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onStepStatusChanged(int stepId, final SyncStepStatus.Code status) {
		for (final SyncProgressListener listener : mListeners) {
			try {
				listener.onStepStatusChanged(stepId, status);
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onStepError(final int stepId, final SyncException reason) {
		for (final SyncProgressListener listener : mListeners) {
			try {
				listener.onStepError(stepId, reason);
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onWholeSyncError(SyncException throwable) {
		for (final SyncProgressListener listener : mListeners) {
			try {
				listener.onWholeSyncError(throwable);
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onStopped() {
		for (final SyncProgressListener listener : mListeners) {
			try {
				listener.onStopped();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onCompleted() {
		for (final SyncProgressListener listener : mListeners) {
			try {
				listener.onCompleted();
			} catch (Exception ignored) {
			}
		}
	}
}
