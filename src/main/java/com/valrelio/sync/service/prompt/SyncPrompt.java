/*
 * Builds an alert dialog through chained setters, then blocks the calling thread in prompt() until
 * the user answers. prompt() posts dialog creation to the main looper and then waits on this
 * object's monitor. The button and cancel listeners set mContinueConfirmed and call notify() under
 * the same lock. Because prompt() holds the lock from the post until wait() releases it, a
 * callback can only notify once the caller is already waiting. prompt() must not run on the main
 * thread, since it would block the very queue that has to show the dialog.
 */
package com.valrelio.sync.service.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valrelio.sync.R;

import timber.log.Timber;

@SuppressWarnings("ConstantConditions")
public class SyncPrompt {

	private static final String TAG = "SyncPrompt";
	private final AlertDialog.Builder mDialogBuilder;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Answer read by waitForResult; it stays false unless the positive button was tapped.
	 */
	private boolean mContinueConfirmed = false;

	public SyncPrompt(final Context context) {
		// The dialog always uses the light AppCompat theme, whatever the theme of the given
		// context.
		mDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light));
		// Dismissing by back key or outside touch counts as a "no" and wakes the waiting caller.
		mDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				SyncPrompt.this.onCancel();
			}
		});
	}

	public SyncPrompt title(final int text) {
		mDialogBuilder.setTitle(text);
		return this;
	}

	public SyncPrompt message(final String text) {
		mDialogBuilder.setMessage(text);
		return this;
	}

	public SyncPrompt message(final int text) {
		mDialogBuilder.setMessage(text);
		return this;
	}

	public SyncPrompt negativeButton(final int text) {
		// A negative id, such as the -1 default in UserInteraction, adds no button and leaves the
		// builder unchanged.
		if (text < 0) {
			return this;
		}
		mDialogBuilder.setNegativeButton(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				SyncPrompt.this.onCancel();
			}
		});
		return this;
	}

	public SyncPrompt positiveButton(final int text) {
		if (text < 0) {
			return this;
		}
		mDialogBuilder.setPositiveButton(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				SyncPrompt.this.onContinue();
			}
		});
		// Once a positive button exists, back key and outside touch no longer dismiss the dialog,
		// so the user has to pick a button.
		mDialogBuilder.setCancelable(false);
		return this;
	}

	/**
	 * The lock taken here is released only inside wait(), so onCancel/onContinue cannot notify
	 * before the caller waits.
	 */
	public synchronized boolean prompt() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showDialog();
			}
		});
		return waitForResult();
	}

	private void showDialog() {
		final AlertDialog dialog = mDialogBuilder.create();
		// Without an activity the dialog needs a system-level window type
		if (!(mDialogBuilder.getContext() instanceof Activity)) {
			final Window window = dialog.getWindow();
			if (window != null) {
				window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
		}
		try {
			dialog.show();
		} catch (Exception e) {
			Timber.tag(TAG).w(e, "Failed to show update dialog.");
			onCancel();
		}
		// Styling runs after show() because the dialog's views are looked up only then; after a
		// failed show its errors are caught and logged.
		adjustVisualStyles(dialog);
	}

	private boolean waitForResult() {
		try {
			// An interrupt ends the wait early, and the current flag (normally false) is returned.
			this.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Timber.tag(TAG).d("Prompt result %s", mContinueConfirmed);
		return mContinueConfirmed;
	}

	private void adjustVisualStyles(final AlertDialog dialog) {
		try {
			final Resources res = dialog.getContext().getResources();

			// A fully qualified "package:type/name" string needs no separate type or package. A
			// missing id comes back as 0, findViewById then yields null, and the null checks below
			// skip that view.
			final int dividerId = res.getIdentifier("android:id/titleDivider", null, null);
			final int titleId = res.getIdentifier("android:id/alertTitle", null, null);
			final int messageId = res.getIdentifier("android:id/message", null, null);
			final int button1Id = res.getIdentifier("android:id/button1", null, null);
			final int button2Id = res.getIdentifier("android:id/button2", null, null);

			View divider = dialog.findViewById(dividerId);
			if (divider != null) {
				divider.setBackgroundColor(Color.parseColor("#BED600"));
			}

			TextView title = dialog.findViewById(titleId);
			if (title != null) {
				title.setTextColor(Color.parseColor("#222222"));
			}

			TextView message = dialog.findViewById(messageId);
			if (message != null) {
				message.setTextSize(16.0f);
				message.setTextColor(Color.parseColor("#222222"));
			}

			Button button1 = dialog.findViewById(button1Id);
			if (button1 != null) {
				button1.setTextSize(18.0f);
				button1.setTextColor(Color.parseColor("#222222"));
			}

			Button button2 = dialog.findViewById(button2Id);
			if (button2 != null) {
				button2.setTextSize(18.0f);
				button2.setTextColor(Color.parseColor("#222222"));
			}
		} catch (Exception e) {
			Timber.tag(TAG).w(e, "Failed to init visual styles.");
		}
	}

	/**
	 * Synchronized because notify() must hold the monitor that waitForResult waits on.
	 */
	private synchronized void onCancel() {
		mContinueConfirmed = false;
		notify();
	}

	private synchronized void onContinue() {
		mContinueConfirmed = true;
		notify();
	}
}
