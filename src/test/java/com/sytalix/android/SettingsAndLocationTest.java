/*
 * Exercises the settings panel, the location sender service and the offline alert under
 * Robolectric. A toggle click stores its new value in SharedData at once and locks the toggle
 * until the setting request is answered; a refused answer puts the old value back. LocationService
 * runs under a ServiceController and gets simulated fixes through the shadow LocationManager, each
 * of which must appear as a geo request. A helper counts Volley NetworkDispatcher threads to show
 * that later fixes reuse one request queue.
 */
package com.sytalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.NetworkDispatcher;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** ジョブ9（設定）、ジョブ16（位置情報の送信）、ジョブ17（ネットワークのアラート） */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndLocationTest {

	private WebViewActivity main;
	/**
	 * Device UUID read once after launch; it is expected in every request and in the about box.
	 */
	private String uid;

	@Before
	public void start() throws Exception {
		main = AppHost.launchMain();
		uid = SharedData.getUUID(main);
	}

	@Test
	public void togglesAreStoredAndSentAndFiveTapsShowTheAboutBox() throws Exception {
		AppHost.click(main.webView, "setting:");
		assertEquals(View.VISIBLE, main.findViewById(R.id.laySetting).getVisibility());
		ToggleButton push = (ToggleButton) main.findViewById(R.id.togPush);
		assertTrue(push.isChecked());

		int from = AppHost.requestCount();
		// The stored value flips at once, and the toggle stops taking clicks while the request is
		// in flight.
		push.performClick();
		assertFalse(SharedData.getPush(main));
		assertFalse(push.isClickable());
		String request = AppHost.awaitRequest(from, "/api/user/setting?");
		assertTrue(request, request.startsWith("http://sp.service.example/api/user/setting?key=YOUR_API_KEY&uid=" + uid));
		// pf is the push flag and sf the sound flag, 1 for on and 0 for off; push is now 0 and
		// sound still 1.
		assertTrue(request, request.endsWith("&pf=0&&sf=1"));
		// The toggle becomes clickable again only once the success toast has shown.
		AppHost.await(() -> "登録しました。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(push.isClickable());

		from = AppHost.requestCount();
		main.findViewById(R.id.togSound).performClick();
		assertFalse(SharedData.getSound(main));
		assertTrue(AppHost.awaitRequest(from, "/api/user/setting?").endsWith("&pf=0&&sf=0"));
		// Panel rows are reached by position: child 1 switches the message setting, and child 3 is
		// the about row.
		ViewGroup settings = (ViewGroup) ((ViewGroup) main.findViewById(R.id.laySetting)).getChildAt(0);
		settings.getChildAt(1).performClick();
		assertFalse(SharedData.getMessage(main));

		View about = settings.getChildAt(3);
		// Four taps show nothing; the fifth opens the about box and resets the tap count to 0.
		for (int i = 0; i < 4; i++) {
			about.performClick();
		}
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		about.performClick();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) box.findViewById(R.id.aboutText)).getText().toString();
		// The about text starts with the version and package name, and carries the uuid before the
		// rid.
		assertTrue(text, text.startsWith("Version 1.0.0\ncom.sytalix.android.ta00030 ("));
		assertTrue(text, text.contains("uuid:" + uid + "\nrid:"));
		assertEquals(0, SharedData.getClickCount(main));
	}

	@Test
	public void aRefusedSettingShowsTheServersMessageAndFreesTheToggle() throws Exception {
		// An empty UUID makes the server refuse the setting with its uid message.
		SharedData.setUUID(main, "");
		ToggleButton sound = (ToggleButton) main.findViewById(R.id.togSound);
		boolean before = sound.isChecked();
		sound.performClick();
		// The toggle turning clickable again marks that the answer has been handled.
		AppHost.await(sound::isClickable);
		assertEquals("パラメータが不足しています（uid）", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowToast.showedToast("登録しました。"));
		// 切り替えは元に戻る
		assertEquals(before, sound.isChecked());
		assertEquals(before, SharedData.getSound(main));
	}

	@Test
	public void locationServiceSendsEachLocation() throws Exception {
		// Built from the intent the app started for LocationService, then created and given one
		// start command.
		ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, AppHost.startedService(LocationService.class))
				.create().startCommand(0, 1);
		LocationService service = controller.get();
		LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(35.5);
		location.setLongitude(139.25);
		int from = AppHost.requestCount();
		shadowOf(lm).simulateLocation(location);
		String request = AppHost.awaitRequest(from, "/api/geo?");
		assertTrue(request, request.startsWith("https://sp.shop-app.example/api/geo?key=YOUR_API_KEY&uid=" + uid));
		// Coordinates appear as Java prints the doubles: 35.5 and 139.25.
		assertTrue(request, request.endsWith("&lat=35.5&lng=139.25"));

		// 続く位置も同じキューで送る：通信スレッドは増えない
		final long dispatchers = dispatchers();
		for (double lat : new double[] {35.6, 35.7}) {
			// Each later fix comes 10 seconds of looper time later and carries a fresh
			// elapsed-realtime stamp.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			location.setLatitude(lat);
			shadowOf(lm).simulateLocation(location);
			AppHost.awaitRequest(from, "&lat=" + lat + "&lng=139.25");
		}
		// Volley starts 4 dispatchers per queue by default, so a new queue per fix would add at
		// least 4 threads.
		AppHost.await(() -> dispatchers() < dispatchers + 4);
		// サービスが終わると位置の受け取りもやめる
		controller.destroy();
		// Destroying the service left no location listener registered.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/**
	 * Counts the live threads in the whole JVM that are Volley NetworkDispatchers.
	 */
	private static long dispatchers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	@Test
	public void offlineShowsTheNetworkAlert() throws Exception {
		// With no active network, the activity built next sees no connection from its creation.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WebViewActivity offline = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertTrue(alert.isShowing());
		assertEquals("ネットワーク接続", shadowOf(alert).getTitle().toString());
		// Even offline, the home tab in the footer starts selected.
		assertTrue(offline.findViewById(R.id.btnFooterHome).isSelected());
	}
}
