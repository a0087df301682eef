/*
 * A dialog that shows an HTML asset under a title, both set through static setContent before it is
 * shown. By default the rendered HTML is the dialog message; with setUseCustomView(true) it goes
 * into a TextView whose links can be tapped. A failure reading the asset is logged and still
 * leaves a dialog with an OK button.
 */
package com.gmail.rupimanager.rupimanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.gmail.rupimanager.rupimanager.demo.R;
import com.gmail.rupimanager.rupimanager.storage.FileCopier;
import com.gmail.rupimanager.rupimanager.storage.Logger;

/**
 * Provides UI for a simple HTML display dialog
 */
public class HtmlDialog extends DialogFragment {
	/**
	 * Static, so every HtmlDialog, including one recreated after rotation, shows the content set
	 * last.
	 */
	static private String title;
	static private String htmlAsset;
	static private boolean useCustomView = false;
	
	/**
	 * Resets useCustomView to false, so setUseCustomView must be called after this, not before.
	 */
	static void setContent(String title_, String htmlAsset_) {
		title = title_;
		htmlAsset = htmlAsset_;
		useCustomView = false;
	}
	
	static void setUseCustomView(boolean useCustomView_) {
		useCustomView = useCustomView_;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		try {
			if (useCustomView) {
				TextView textView = new TextView(getActivity());
				// LinkMovementMethod makes links in the HTML tappable; the message-only branch
				// below does not do this.
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText(Html.fromHtml(FileCopier.readAssetText(getActivity(), htmlAsset)));
				builder.setTitle(title).setView(textView);
			}
			else {
				builder.setTitle(title).setMessage(Html.fromHtml(FileCopier.readAssetText(getActivity(), htmlAsset)));
			}
		}
		catch (Exception ex) {
			Logger.error(ex);
		}

		// Added outside the try, so the OK button exists even when the asset could not be read.
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}
}
