/*
 * Tests the model-change flow. ModelChangeActivity is opened from modelchange: and myid: links;
 * the tests check the request it sends, what it stores on success and refusal, and that the old
 * device closes on restart. Other devices are played by calling the server API directly through
 * AppHost.api. The controller is kept so a test can drive the main activity through a restart.
 */
package com.sytalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** ジョブ15（機種変更） */
@RunWith(RobolectricTestRunner.class)
public class ModelChangeTest {

	private ActivityController<WebViewActivity> controller;
	private WebViewActivity main;

	@Before
	public void start() throws Exception {
		// launch rather than launchMain is used here to keep the ActivityController for lifecycle
		// calls.
		controller = AppHost.launch();
		main = controller.get();
	}

	private ModelChangeActivity open(String link) {
		AppHost.click(main.webView, link);
		// The form is started for a result, so its intent is taken from the result queue and
		// replayed to build the activity.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ModelChangeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ModelChangeActivity.class, intent).setup().get();
	}

	private void enter(ModelChangeActivity form, String id, String pin) {
		((EditText) form.findViewById(R.id.userIdText)).setText(id);
		((EditText) form.findViewById(R.id.pinText)).setText(pin);
		form.findViewById(R.id.create_button).performClick();
	}

	@Test
	public void theRightPairMovesTheOldDevicesUserHere() throws Exception {
		// 旧端末：別の uid で登録済みのユーザー
		JSONObject old = AppHost.api("http://app-server.example/api/user/regist?msid=30&uid=old-device&name=%E6%97%A7");
		ModelChangeActivity form = open("modelchange:");
		assertEquals("旧端末からのデータ引継ぎ", ((TextView) form.findViewById(R.id.titleText)).getText().toString());
		// In entry mode the read-only id view is hidden.
		assertEquals(View.GONE, form.findViewById(R.id.userIdTextshow).getVisibility());

		int from = AppHost.requestCount();
		enter(form, old.getString("user_no"), old.getString("model_change_pin"));
		// The button is disabled as soon as the request goes out, before any reply arrives.
		assertFalse(form.findViewById(R.id.create_button).isEnabled());
		AppHost.await(form::isFinishing);
		// The request carries this device's uid, the entered number and PIN, and an empty rid.
		assertEquals("https://api.example/api/user/change?key=YOUR_API_KEY&msid=30&uid=" + SharedData.getUUID(main)
				+ "&uno=" + old.getString("user_no") + "&mcp=" + old.getString("model_change_pin") + "&rid=", AppHost.request(from, "/change"));
		assertEquals("データを引き継ぎました。", ShadowToast.getTextOfLatestToast());
		assertEquals(old.getString("user_no"), SharedData.getUserId(main));
		assertEquals(old.getString("model_change_pin"), SharedData.getUserPin(main));
		assertEquals("旧", SharedData.getName(main));

		// myid: opens the same activity in display mode, showing the stored id and PIN and hiding
		// the submit button.
		ModelChangeActivity show = open("myid:");
		assertEquals("ID確認", ((TextView) show.findViewById(R.id.titleText)).getText().toString());
		assertEquals(old.getString("user_no"), ((TextView) show.findViewById(R.id.userIdTextshow)).getText().toString());
		assertEquals(old.getString("model_change_pin"), ((TextView) show.findViewById(R.id.pinTextShow)).getText().toString());
		assertEquals(View.GONE, show.findViewById(R.id.create_button).getVisibility());
	}

	@Test
	public void emptyFieldsAndAWrongPairAreRefused() throws Exception {
		ModelChangeActivity form = open("modelchange:");
		// Empty fields are refused locally with a toast; the id is checked before the PIN.
		enter(form, "", "1234");
		assertEquals("IDを入力してください。", ShadowToast.getTextOfLatestToast());
		enter(form, "10000001", "");
		assertEquals("PINを入力してください。", ShadowToast.getTextOfLatestToast());

		// With the right id and a wrong PIN, the server refuses; the button becomes enabled again
		// and the form stays open.
		enter(form, SharedData.getUserId(main), "x" + SharedData.getUserPin(main));
		AppHost.await(() -> form.findViewById(R.id.create_button).isEnabled());
		assertEquals("データが見つかりません", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	@Test
	public void theOldDeviceClosesWithTheAlertOnItsNextRestart() throws Exception {
		// 新しい端末がこの端末のユーザーを引き継ぐ
		JSONObject moved = AppHost.api("http://api.example/api/user/change?msid=30&uid=new-device&uno="
				+ SharedData.getUserId(main) + "&mcp=" + SharedData.getUserPin(main));
		assertEquals("000", moved.getString("statusCode"));

		int from = AppHost.requestCount();
		// A full stop-and-restart must send the user check, after which the app finishes with
		// RESULT_OK and puts the alert title in the result intent.
		controller.pause().stop().restart().start().resume();
		AppHost.await(main::isFinishing);
		// The check goes to a different API host than the change request and carries this device's
		// uid.
		assertTrue(AppHost.request(from, "/api/user/check?").startsWith("https://api.shopapp.example/api/user/check?key=YOUR_API_KEY&msid=30&uid=" + SharedData.getUUID(main)));
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		assertEquals("この端末のデータは別の端末に引き継がれました。", shadowOf(main).getResultIntent().getStringExtra("title"));
	}
}
