/*
 * Tests first-start registration from SplashActivity, recovery of the UUID from a file on external
 * storage, registration failures and push registration. The splash registers the device, stores
 * the UUID, user number and PIN in SharedData, and starts the main screen; on a server or network
 * error it shows toasts and stays. Started in SharedData marks progress: 1 after user
 * registration, 2 after the push id is registered, and 0 while registration has failed. Each test
 * first makes sure the AppHost server is running.
 */
package com.sytalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.google.android.gcm.GCMRegistrar;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.GCMIntentService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ジョブ1（起動と登録）とジョブ2（プッシュ登録） */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void server() throws Exception {
		AppHost.ensureRunning();
	}

	@Test
	public void startRegistersAndOpensMainScreen() throws Exception {
		int from = AppHost.requestCount();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// Waits for the splash to start its next activity and keeps that intent.
		AppHost.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);

		String uuid = SharedData.getUUID(splash);
		// 36 characters is the hyphenated UUID text form.
		assertEquals(36, uuid.length());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "sytalix/30/uuid.txt").exists());
		String request = AppHost.request(from, "/api/user/regist?");
		// rid is empty because push registration has not happened yet.
		assertTrue(request, request.startsWith("https://app-server.example/api/user/regist?key=YOUR_API_KEY&msid=30&uid=" + uuid + "&rid=&ua="));
		assertEquals(1, SharedData.getStarted(splash));
		// The user number has eight digits and the PIN four.
		assertTrue(SharedData.getUserId(splash).matches("\\d{8}"));
		assertTrue(SharedData.getUserPin(splash).matches("\\d{4}"));
		assertEquals(WebViewActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// GCM登録を依頼した
		assertNotNull(AppHost.startedService(GCMIntentService.class));
	}

	@Test
	public void lostPreferencesReadTheUuidBackFromTheLocalFile() throws Exception {
		WebViewActivity first = AppHost.launchMain();
		String uuid = SharedData.getUUID(first);
		String userNo = SharedData.getUserId(first);
		// Clears the preferences; the uuid file on external storage is kept.
		SharedData.clear(first);

		AppHost.launchMain();
		// The second launch reads the UUID back from the file and registers again, giving the same
		// user number and started 1.
		assertEquals(uuid, SharedData.getUUID(first));
		assertEquals(userNo, SharedData.getUserId(first));
		assertEquals(1, SharedData.getStarted(first));
	}

	@Test
	public void error801ShowsItsMessageAndTheSplashStays() throws Exception {
		// 端末のUUIDファイルが空：uid なしで登録され、サーバーは 801 を返す
		File file = new File(Environment.getExternalStorageDirectory(), "sytalix/30/uuid.txt");
		file.getParentFile().mkdirs();
		// createNewFile must return true, so the empty file is made here and did not exist before.
		assertTrue(file.createNewFile());
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Two toasts are expected: the server's message first, then the error code.
		AppHost.await(() -> ShadowToast.shownToastCount() == 2);

		assertTrue(ShadowToast.showedToast("パラメータが不足しています（uid）"));
		assertEquals("エラー: 801", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		assertEquals(0, SharedData.getStarted(splash));
	}

	@Test
	public void unreachableServerShowsTheNetworkErrorAndTheSplashStays() throws Exception {
		String port = System.getProperty("https.proxyPort");
		// Points the HTTPS proxy at port 1 so connections fail; the finally block restores it for
		// later tests.
		System.setProperty("https.proxyPort", "1");
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			AppHost.await(() -> ShadowToast.shownToastCount() == 1);
			assertEquals("通信に失敗しました。", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(splash).getNextStartedActivity());
		} finally {
			System.setProperty("https.proxyPort", port);
		}
	}

	@Test
	public void pushRegistrationStoresTheIdAndRegistersItOverHttps() throws Exception {
		WebViewActivity main = AppHost.launchMain();
		int from = AppHost.requestCount();
		Intent registration = AppHost.startedService(GCMIntentService.class);
		// Runs the GCM service from the intent the app started; started reaching 2 marks push
		// registration as done.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		AppHost.await(() -> SharedData.getStarted(main) == 2);

		String rid = SharedData.getRegistrationId(main);
		assertTrue(rid.startsWith("APA91"));
		// The rid stored in SharedData matches the one GCMRegistrar holds.
		assertEquals(rid, GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));
		String request = AppHost.request(from, "/api/user/regist?");
		// The registration request now carries the rid and goes over https.
		assertTrue(request, request.startsWith("https://api.shopapp.example/api/user/regist?key=YOUR_API_KEY&msid=30&uid=" + SharedData.getUUID(main) + "&rid=" + rid + "&ua="));
	}
}
