/*
 * Covers receiving a push and the PushDialogActivity it starts, under Robolectric.
 * AppHost.sendPush delivers a push and returns its JSON: push_id names the notification, and
 * push_key identifies the push in intents, in SharedData and in the receive and read reports.
 * Tests read the notification from the shadow NotificationManager, the next activity started on
 * the Application, and the report URLs recorded by AppHost. The dialog activity is then built from
 * the captured intent so that its buttons can be driven. The push and message settings in
 * SharedData decide whether a notification or a dialog appears.
 */
package com.sytalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** ジョブ3（プッシュ受信）とジョブ4（プッシュダイアログ） */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Detail page most pushes carry; it is also the page the main screen must load after confirm.
	 */
	private static final String LINK = "http://sp.service.example/sp/notice/detail?sid=30&nid=7";
	/**
	 * The push receipt starts its dialog through the application, so started intents are read from
	 * its shadow rather than from main.
	 */
	private Application app;
	private WebViewActivity main;

	@Before
	public void start() throws Exception {
		main = AppHost.launchMain();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Its shadow lets tests look up a posted notification by push_id and count all posted
	 * notifications.
	 */
	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void receiptNotifiesOpensTheDialogAndReportsIt() throws Exception {
		int from = AppHost.requestCount();
		JSONObject push = AppHost.sendPush("セールのお知らせ", "1", LINK);
		int pushId = push.getInt("push_id");

		// The notification id is the payload's push_id, and its content text is the push message.
		assertEquals("セールのお知らせ", shadowOf(shadowOf(notifications()).getNotification(pushId)).getContentText());
		// The receipt also starts PushDialogActivity, carrying push_key and contents_type as
		// extras.
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(PushDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals(push.getString("push_key"), dialog.getStringExtra("push_key"));
		assertEquals("1", dialog.getStringExtra("contents_type"));
		String receipt = AppHost.awaitRequest(from, "/api/push?");
		assertTrue(receipt, receipt.startsWith("http://push.example/api/push?key=YOUR_API_KEY&uid=" + SharedData.getUUID(app)));
		// The receipt report carries the uid first and ends with pk and act=receive.
		assertTrue(receipt, receipt.endsWith("&pk=" + push.getString("push_key") + "&act=receive"));
	}

	@Test
	public void theSameKeyTwiceOrPushOffDoesNothing() throws Exception {
		JSONObject push = AppHost.sendPush("一回目", "1", LINK);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		// The same payload again, so the same push_key: no dialog is started and the notification
		// count stays at 1.
		AppHost.deliverPush(push, "一回目", "1", LINK);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, shadowOf(notifications()).size());

		SharedData.setPush(app, false);
		// With push off, a new push starts no dialog and posts no notification. The stored key is
		// still the first push's, so the ignored push is not recorded.
		JSONObject off = AppHost.sendPush("オフ", "1", LINK);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(notifications()).getNotification(off.getInt("push_id")));
		assertEquals(push.getString("push_key"), SharedData.getPushKey(app));
	}

	@Test
	public void messageSettingOffNotifiesWithoutTheDialog() throws Exception {
		SharedData.setMessage(app, false);
		// With the message setting off, the notification is still posted but no dialog is started.
		JSONObject push = AppHost.sendPush("メッセージなし", "1", LINK);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNotNull(shadowOf(notifications()).getNotification(push.getInt("push_id")));
	}

	@Test
	public void snsPushShowsTheTitleAndDetailOpensTheLink() throws Exception {
		JSONObject push = AppHost.sendPush("SNSを更新しました", "SNS", "http://sns.example/shop30");
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Taken before the activity is built, so the read report sent from the dialog is found.
		int from = AppHost.requestCount();
		PushDialogActivity activity = Robolectric.buildActivity(PushDialogActivity.class, intent).setup().get();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Type SNS shows a plain AlertDialog with the push text as its message, and opening it has
		// already cancelled the notification.
		assertEquals("SNSを更新しました", shadowOf(alert).getMessage());
		assertNull(shadowOf(notifications()).getNotification(push.getInt("push_id")));
		// The positive button opens the link outside with ACTION_VIEW and finishes the activity.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://sns.example/shop30", view.getDataString());
		assertTrue(activity.isFinishing());
		String read = AppHost.awaitRequest(from, "act=read");
		assertTrue(read, read.startsWith("http://app-server.example/api/push?"));
		// The read report carries the same pk. The check puts & on both sides, so a longer key
		// that merely starts the same way does not match.
		assertTrue(read, read.contains("&pk=" + push.getString("push_key") + "&"));
	}

	@Test
	public void detailPushShowsTheShopAndConfirmOpensItInTheMainScreen() throws Exception {
		int from = AppHost.requestCount();
		AppHost.sendPush("イベントのお知らせ", "1", LINK);
		// 種別のないインテントでも詳細を開く
		Intent intent = shadowOf(app).getNextStartedActivity();
		intent.removeExtra("contents_type");
		final PushDialogActivity activity = Robolectric.buildActivity(PushDialogActivity.class, intent).setup().get();
		// The shop name is filled only after the detail request answers, so wait on the view.
		AppHost.await(() -> ((TextView) activity.findViewById(R.id.txtShopName)).getText().length() > 0);

		assertEquals("サンプルショップ", ((TextView) activity.findViewById(R.id.txtShopName)).getText().toString());
		// The send date shows as four-digit year, two-digit month and day, then hour and minute.
		assertTrue(((TextView) activity.findViewById(R.id.txtSendDate)).getText().toString().matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"));
		assertEquals(LINK, shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
		assertNotNull(AppHost.request(from, "https://app-server.example/api/push/detail?key=YOUR_API_KEY&uid="));

		// Called with a null view, as the handler does not use its argument.
		activity.OnClickConfirm(null);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
		// The flags are exactly REORDER_TO_FRONT with nothing else set.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, open.getFlags());
		// The event type is handed to the main screen through SharedData: it is set to 1 here and
		// emptied once the main screen has shown the page.
		assertEquals("1", SharedData.getEventType(app));

		final WebViewActivity shown = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		AppHost.await(() -> LINK.equals(shadowOf(shown.webView).getLastLoadedUrl()));
		// Arriving from a push selects the inquiry tab in the footer instead of home.
		assertTrue(shown.findViewById(R.id.btnFooterInquiry).isSelected());
		assertFalse(shown.findViewById(R.id.btnFooterHome).isSelected());
		assertEquals("", SharedData.getEventType(app));
	}

	@Test
	public void externalTypesOpenOutsideAndCloseCancels() throws Exception {
		JSONObject push = AppHost.sendPush("外部リンク", "3", "http://outside.example/campaign");
		Intent intent = shadowOf(app).getNextStartedActivity();
		// お知らせページの push:// リンクから詳細を開く：タイプ3は外のブラウザへ
		int from = AppHost.requestCount();
		AppHost.click(main.webView, "push://?pk=" + push.getString("push_key"));
		final Intent[] view = new Intent[1];
		// A one-element array lets the lambda keep the intent it found, and each poll takes one
		// started intent off the queue.
		AppHost.await(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("http://outside.example/campaign", view[0].getDataString());
		assertNotNull(AppHost.request(from, "https://api.example/api/push/detail?key=YOUR_API_KEY&uid="));

		PushDialogActivity activity = Robolectric.buildActivity(PushDialogActivity.class, intent).setup().get();
		// Close cancels the notification, empties the stored push key and finishes the activity.
		activity.OnClickClose(null);
		assertNull(shadowOf(notifications()).getNotification(push.getInt("push_id")));
		assertEquals("", SharedData.getPushKey(app));
		assertTrue(activity.isFinishing());
	}
}
