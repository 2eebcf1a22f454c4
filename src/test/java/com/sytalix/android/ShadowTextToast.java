/*
 * A Toast shadow whose makeText also attaches a TextView holding the text, so app code that takes
 * the toast's view finds one.
 */
package com.sytalix.android;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * ホスト（Robolectric）の Toast は makeText でビューを作らないが、targetSdk 19 のアプリでは実機の
 * Toast.makeText がテキストのビューを持つ。アプリはそのビューを包むので、実機と同じくビューを付ける。
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		// The base shadow still records the toast, so ShadowToast queries keep working.
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView view = new TextView(context);
		view.setText(text);
		toast.setView(view);
		return toast;
	}
}
