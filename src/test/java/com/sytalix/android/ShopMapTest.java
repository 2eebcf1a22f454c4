/*
 * Checks the stored shop data, the in-app map, the navigation and reserve links, analytics hits,
 * and the two map fallbacks. Setup installs a Play services package in the shadow package manager
 * before launching the main screen. It then waits until local shop data has loaded, since the map
 * tests need both. The map button is found by its place in the footer, and each test reads view
 * visibility, the map camera, started intents or the WebView's last URL.
 */
package com.sytalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.db.DataProvider;
import com.sytalix.android.ta00030.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** ジョブ8（店舗情報と地図）とジョブ17（位置情報のアラート） */
@RunWith(RobolectricTestRunner.class)
public class ShopMapTest {

	private WebViewActivity main;

	@Before
	public void start() throws Exception {
		// 端末に Play services がある
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		main = AppHost.launchMain();
		// Shop data arrives some time after launch, and the map reads it.
		AppHost.await(() -> main.getLocalShopData() != null);
	}

	/**
	 * The map button is the first child of the footer's last group, so a change to the footer
	 * layout breaks this lookup.
	 */
	private View mapButton() {
		ViewGroup footer = (ViewGroup) main.findViewById(R.id.footer);
		return ((ViewGroup) footer.getChildAt(footer.getChildCount() - 1)).getChildAt(0);
	}

	@Test
	public void shopDetailIsStoredAndTheMapShowsItsMarker() throws Exception {
		// The shop row is read through DataProvider's shop URI, and its id, name and tracking id
		// come from the shop detail.
		Cursor c = main.getContentResolver().query(DataProvider.URI_M_SHOP, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("30", c.getString(c.getColumnIndex("id")));
		assertEquals("サンプルショップ", c.getString(c.getColumnIndex("name")));
		assertEquals("UA-00000030-1", c.getString(c.getColumnIndex("tracking_id")));
		c.close();

		mapButton().performClick();
		// The map is shown, and the web view becomes INVISIBLE rather than GONE.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layMap).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.layWebview).getVisibility());
		assertEquals("地図", ((TextView) main.findViewById(R.id.lblHeaderTitle)).getText().toString());
		SupportMapFragment map = (SupportMapFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.map);
		CameraPosition camera = map.getMap().getCameraPosition();
		// The camera is centred on the shop's coordinates at zoom 16, with positions compared
		// within 1e-9.
		assertEquals(35.6847, camera.target.latitude, 1e-9);
		assertEquals(139.7612, camera.target.longitude, 1e-9);
		assertEquals(16.0f, camera.zoom, 0);
		// 吹き出し（CustomInfoWindowAdapter）に店名と住所
		assertEquals("サンプルショップ", ((TextView) map.getView().findViewById(R.id.title)).getText().toString());
		// The address snippet keeps its line break between the two address lines.
		assertEquals("東京都千代田区丸の内1-1-1\nサンプルビル1F", ((TextView) map.getView().findViewById(R.id.snippet)).getText().toString());

		main.OnClickMapNavi(null);
		Intent navi = shadowOf(main).getNextStartedActivity();
		// The navigation URI holds ll=latitude,longitude and q= the shop name, not
		// percent-encoded.
		assertEquals("google.navigation:///?ll=35.6847,139.7612&q=サンプルショップ", navi.getDataString());

		AppHost.click(main.webView, "reserve:");
		Intent reserve = shadowOf(main).getNextStartedActivity();
		assertEquals(CasaWebViewActivity.class.getName(), reserve.getComponent().getClassName());
		// reserve: opens CasaWebViewActivity and hands over the reserve page, with the shop id as
		// sid, in the couponland_url extra.
		assertEquals("http://sp.service.example/sp/reserve?sid=30", reserve.getStringExtra("couponland_url"));

		// 画面表示のヒットは店舗のトラッキングIDで送られる
		main.findViewById(R.id.btnFooterNotice).performClick();
		java.util.List<Map<String, String>> hits = GoogleAnalytics.getInstance(main).getTracker("UA-00000030-1").getSentHits();
		Map<String, String> last = hits.get(hits.size() - 1);
		// The last hit went to the shop's tracker, with tid set to its id and cd naming the notice
		// screen.
		assertEquals("UA-00000030-1", last.get("&tid"));
		assertEquals("お知らせ", last.get("&cd"));
	}

	@Test
	public void withoutPlayServicesTheMapPageLoadsInTheWebView() throws Exception {
		// Without Play services, the map button loads the access-map page with sid and uid into
		// the WebView instead.
		shadowOf(main.getPackageManager()).removePackage("com.google.android.gms");
		mapButton().performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layWebview).getVisibility());
		assertEquals("http://sp.service.example/sp/access-map?sid=30&uid=" + SharedData.getUUID(main), shadowOf(main.webView).getLastLoadedUrl());
	}

	@Test
	public void mapWithLocationOffShowsTheGpsAlertThatOpensTheSettings() throws Exception {
		// GPS provider switched off before the map opens.
		shadowOf((LocationManager) main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		mapButton().performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("位置情報", shadowOf(alert).getTitle().toString());
		// The positive button opens the system location settings once the looper has run.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
