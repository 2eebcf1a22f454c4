/*
 * Loading dialog: a Dialog themed with Theme_ProgressDialogEx whose content is the progress_dialog
 * layout.
 */
package com.sytalix.android.item;

import android.app.Dialog;
import android.content.Context;

import com.sytalix.android.ta00030.R;

public class ProgressDialogEx extends Dialog {

	public ProgressDialogEx(Context context) {
		super(context, R.style.Theme_ProgressDialogEx);
		setContentView(R.layout.progress_dialog);

	}

}
