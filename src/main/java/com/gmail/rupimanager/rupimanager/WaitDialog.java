/*
 * A non-cancelable progress dialog with all its state in statics, used as a process-wide busy
 * flag. Callers run configure, then showWait, which sets waiting; dismissWait clears it and drops
 * the references. onCreateDialog uses a horizontal bar when the configured maximum is at least 100
 * and a spinner otherwise. ActivityRupiManager reads isWaiting to refuse a new import while a wait
 * dialog is up.
 */
package com.gmail.rupimanager.rupimanager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.gmail.rupimanager.rupimanager.demo.R;

/**
 * Provides a non-cancelable progress dialog shown while an operation runs.
 */
public class WaitDialog extends DialogFragment {
	/**
	 * Kept in hundreds: configure divides the caller's maximum by 100.
	 */
	private static int progressMax;
	private static String waitMessage;
	private static String waitTitle;
	private static DialogInterface.OnClickListener cancelListener;
	private static ProgressDialog progressDialog;
	private static WaitDialog instance;
	private static boolean waiting = false;


	// o------------------------------------------------------
	// | dismissWait
	// o------------------------------------------------------
	public static void dismissWait() {
		// instance is set by showWait, so a dialog whose creation is still pending is removed too.
		instance.dismiss();
		// Clears the busy flag read by isWaiting, so imports are accepted again.
		waiting = false;
		instance = null;
		progressDialog = null;
	}

	// o------------------------------------------------------
	// | showWait
	// o------------------------------------------------------
	public static void showWait(FragmentManager manager) {
		// The flag is set right after show is requested, before the framework has created the
		// dialog.
		instance = new WaitDialog();
		instance.show(manager, "DlgThreadWait");

		waiting = true;
	}

	// o------------------------------------------------------
	// | configure
	// o------------------------------------------------------
	public static void configure(String title, String message, int maxProgress) {
		// Integer division: a maximum of 2500 becomes 25 and a maximum below 100 becomes 0, which
		// selects the spinner.
		WaitDialog.progressMax = maxProgress/100;
		WaitDialog.waitTitle = title;
		WaitDialog.waitMessage = message;
		WaitDialog.cancelListener = null;
	}

	// o------------------------------------------------------
	// | isWaiting
	// o------------------------------------------------------
	public static boolean isWaiting() {
		return waiting;
	}

	// o------------------------------------------------------
	// | onCreateDialog
	// o------------------------------------------------------
	/**
	 * Overridden to create a progress dialog, horizontal when a maximum is set
	 */
 	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(waitTitle);
		dialog.setMessage(waitMessage);

		if (WaitDialog.progressMax > 0) {
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.setMax(WaitDialog.progressMax);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Appends "00" to both numbers so the display is in the caller's units: progress 3
				// of max 25 shows as "300/2500".
				dialog.setProgressNumberFormat("%1d00/%2d00");
			}
 		}
		else {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		if (cancelListener != null) {
			dialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.breakLabel), cancelListener);
		}

		// The user cannot close the dialog with Back; only dismissWait removes it.
		setCancelable(false);

		progressDialog = dialog;
		// Reassigned here so that, after the framework recreates the fragment, dismissWait
		// dismisses the live one.
		instance = this;

		return dialog;
	}



}
