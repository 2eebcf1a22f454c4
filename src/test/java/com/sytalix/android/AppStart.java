/*
 * Manually run start-up check that launches the app, runs the push-registration service it queued,
 * waits for the started state, and prints what the main screen and SharedData hold.
 */
package com.sytalix.android;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.GCMIntentService;
import com.sytalix.android.ta00030.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * アプリの起動（README: mvn test -Dtest=AppStart）。ホスト（Android）の役だけを行う：
 * サーバーのスタンドインを起動し、ランチャーの SplashActivity を開き、登録が済んで WebViewActivity が
 * 要求されるまでメインルーパーを回し、アプリが頼んだプッシュ登録のサービスを動かし、WebViewActivity を開いて
 * 表示内容を出力する。テスト実行には含まれない。
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		WebViewActivity main = AppHost.launchMain();
		// プッシュ登録（GCMのスタンドインが GCMIntentService に届けたID）
		Robolectric.buildService(GCMIntentService.class, AppHost.startedService(GCMIntentService.class)).create().startCommand(0, 1);
		// Polls SharedData's started value until it equals 2, advancing the main looper between
		// checks.
		AppHost.await(() -> SharedData.getStarted(main) == 2);
		String dialog = "none";
		// If several dialogs are showing, the last one in the fragment list is reported; "none"
		// stays when no dialog is showing.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog().isShowing()) {
				dialog = f.getClass().getSimpleName();
			}
		}
				System.out.println("activity:        " + main.getClass().getSimpleName());
		System.out.println("header title:    " + ((TextView) main.findViewById(R.id.lblHeaderTitle)).getText());
		// Reads the activity's webView field directly, so this test must sit in the same package.
		System.out.println("webview url:     " + shadowOf(main.webView).getLastLoadedUrl());
		System.out.println("dialog open:     " + dialog);
		System.out.println("uuid:            " + SharedData.getUUID(main));
		System.out.println("user_no:         " + SharedData.getUserId(main));
		System.out.println("registration id: " + SharedData.getRegistrationId(main));
	}
}
