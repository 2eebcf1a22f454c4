/*
 * Robolectric tests of the main WebView screen against the local server. They cover footer
 * buttons, routing of custom-scheme and http links, header and footer state after page loads, back
 * handling and sharing. Each test starts from a fresh launch and takes the device uid from
 * SharedData. Page loads are checked through the shadow WebView's last loaded URL, and server-side
 * effects through the request log.
 */
package com.sytalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ジョブ5（メイン画面：フッター、リンクの振り分け、ヘッダー、戻る、共有） */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Reassigned before every test by start.
	 */
	private WebViewActivity main;
	private Application app;
	/**
	 * The device UUID, which expected URLs carry as uid.
	 */
	private String uid;

	@Before
	public void start() throws Exception {
		main = AppHost.launchMain();
		app = RuntimeEnvironment.getApplication();
		uid = SharedData.getUUID(app);
	}

	private String loaded() {
		// Only the most recent loadUrl is reported, so each check must follow its own action
		// directly.
		return shadowOf(main.webView).getLastLoadedUrl();
	}

	private Intent started() {
		// Pops one pending activity start per call, or null when there is none.
		return shadowOf(app).getNextStartedActivity();
	}

	private int drawableOf(int id) {
		// Gives the drawable resource the button's image was created from, which is how a NEW icon
		// is told apart from a plain one.
		return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void footerButtonsLoadTheirPagesLogAccessAndShowNewMarks() throws Exception {
		// After launch the home page is top-menu with sid 30 and this uid, and the home button is
		// selected.
		assertEquals("http://sp.service.example/sp/top-menu?sid=30&uid=" + uid, loaded());
		assertTrue(main.findViewById(R.id.btnFooterHome).isSelected());
		AppHost.awaitRequest(0, "/api/access/newfooter?key=YOUR_API_KEY&uid=" + uid);

		// 新しいプッシュ（お知らせ）とイベントがある：ホームで NEW 表示
		AppHost.operator("/operator/push?title=event&contents_type=2&link=x");
		// Marks the log position so the awaits below ignore requests made earlier.
		int from = AppHost.requestCount();
		main.findViewById(R.id.btnFooterHome).performClick();
		AppHost.awaitRequest(from, "/api/access/newfooter");
		// Must wait with the looper running, because the icons change only once the newfooter
		// reply has been handled.
		AppHost.await(() -> drawableOf(R.id.btnFooterEvent) == R.drawable.f_navi_event_new_onoff);
		assertEquals(R.drawable.f_navi_push_new_onoff, drawableOf(R.id.btnFooterNotice));

		// お知らせとイベントを見たので NEW は消える
		main.findViewById(R.id.btnFooterNotice).performClick();
		assertEquals("http://sp.service.example/sp/notice?sid=30&uid=" + uid, loaded());
		assertTrue(main.findViewById(R.id.btnFooterNotice).isSelected());
		assertFalse(main.findViewById(R.id.btnFooterHome).isSelected());
		// The notice access time is logged to the portal host with name=notice_access_time.
		AppHost.awaitRequest(from, "http://portal.example/api/access?key=YOUR_API_KEY&sid=30&uid=" + uid + "&name=notice_access_time");
		main.findViewById(R.id.btnFooterEvent).performClick();
		assertEquals("http://sp.service.example/sp/top-calendar?sid=30&uid=" + uid, loaded());
		AppHost.awaitRequest(from, "&name=event_access_time");
		// After both sections have been viewed, the next newfooter reply must switch both icons
		// back to plain ones.
		from = AppHost.requestCount();
		main.findViewById(R.id.btnFooterHome).performClick();
		AppHost.awaitRequest(from, "/api/access/newfooter");
		AppHost.await(() -> drawableOf(R.id.btnFooterEvent) == R.drawable.f_navi3_onoff);
		assertEquals(R.drawable.f_navi2_onoff, drawableOf(R.id.btnFooterNotice));

		main.findViewById(R.id.btnFooterInquiry).performClick();
		// The inquiry URL always carries empty tel and address parameters.
		assertEquals("http://sp.service.example/sp/inquiry/edit?sid=30&uid=" + uid + "&tel=&address=", loaded());
		main.findViewById(R.id.btnFooterTel).performClick();
		assertEquals("http://sp.service.example/sp/tel?sid=30", loaded());
		assertTrue(main.findViewById(R.id.btnFooterTel).isSelected());
	}

	@Test
	public void sectionLinksLoadTheirPagesAndLogAccess() throws Exception {
		// Each row holds the link clicked, the URL expected in the WebView, and the access-time
		// name to wait for (null when none is logged). A page_id, eid or mypage_flg query picks a
		// different page than the bare scheme. For http links on the service host, the house
		// detail link gets the uid appended and the others load unchanged.
		String[][] routes = {
			{"top-menu-push:", "http://sp.service.example/sp/notice?sid=30&uid=" + uid, "notice_access_time"},
			{"top-menu-event://?page_id=12", "http://sp.service.example/sp/event/detail?sid=30&eid=12", null},
			{"top-menu-event:", "http://sp.service.example/sp/top-calendar?sid=30&uid=" + uid, "event_access_time"},
			{"top-menu-coupon://?page_id=9", "http://sp.service.example/sp/top-coupon?sid=30&uid=" + uid + "&cid=9", null},
			{"top-menu-coupon:", "http://sp.service.example/sp/top-coupon?sid=30&uid=" + uid, "coupon_access_time"},
			{"top-menu-stamp:", "http://sp.service.example/sp/stamp?sid=30&uid=" + uid, null},
			{"top-menu-house:", "http://sp.service.example/sp/house?sid=30&uid=" + uid, "house_access_time"},
			{"top-menu-photo:", "http://sp.service.example/sp/photocategory?sid=30&uid=" + uid, "photo_access_time"},
			{"top-menu-movie:", "http://sp.service.example/sp/movie?sid=30", "movie_access_time"},
			{"top-menu-live:", "http://sp.service.example/sp/live?sid=30&uid=" + uid, "live_access_time"},
			{"top-menu-enterprise:", "http://sp.service.example/sp/enterprise?sid=30&uid=" + uid, "enterprise_access_time"},
			{"top-menu-map:", "http://sp.service.example/sp/access-map?sid=30&uid=" + uid, "map_access_time"},
			{"top-menu-guid:", "http://sp.service.example/sp/guid?sid=30&uid=" + uid, "guid_access_time"},
			{"top-menu-info://?mypage_flg=1", "http://sp.service.example/sp/mypage?sid=30", null},
			{"top-menu-info:", "http://sp.service.example/sp/setting?sid=30", null},
			{"top-menu-tel:", "http://sp.service.example/sp/tel?sid=30", null},
			{"top-menu-linklist:", "http://sp.service.example/sp/setting/link?sid=30", null},
			{"inquiryevent://?eid=3", "http://sp.service.example/sp/inquiry/edit?sid=30&uid=" + uid + "&eid=3&schedule_flg=1&tel=&address=", null},
			{"inquiry:", "http://sp.service.example/sp/inquiry/edit?sid=30&uid=" + uid + "&tel=&address=", null},
			{"coupon:", "http://sp.service.example/sp/top-coupon?sid=30&uid=" + uid, null},
			{"stamp:", "http://sp.service.example/sp/stamp?sid=30&uid=" + uid, null},
			{"ticketlist:", "http://sp.service.example/sp/stamp/topcomplete?sid=30&uid=" + uid, null},
			{"http://sp.service.example/sp/house/detail?sid=30&hid=4", "http://sp.service.example/sp/house/detail?sid=30&hid=4&uid=" + uid, null},
			{"http://sp.service.example/sp/notice/list?sid=30&page=2", "http://sp.service.example/sp/notice/list?sid=30&page=2", null},
			{"http://sp.service.example/sp/setting?sid=30", "http://sp.service.example/sp/setting?sid=30", null},
			{"top-menu-shop:", "http://sp.service.example/sp/top-menu?sid=30&uid=" + uid, null},
			{"top-menu-menu:", "http://sp.service.example/sp/menu?sid=30", null},
		};
		// One log position serves the whole loop; this works because every access-time name in the
		// table appears only once.
		int from = AppHost.requestCount();
		for (String[] route : routes) {
			// Every row must return true, meaning the app took over the URL.
			assertTrue(route[0], AppHost.click(main.webView, route[0]));
			assertEquals(route[0], route[1], loaded());
			if (route[2] != null) {
				// The expected fragment joins uid and name, for example
				// "&uid=<uid>&name=event_access_time".
				AppHost.awaitRequest(from, "&uid=" + uid + "&name=" + route[2]);
			}
		}
		// None of these links may start another activity.
		assertNull(started());
		assertEquals(View.GONE, main.findViewById(R.id.footer).getVisibility());
	}

	@Test
	public void appLinksStartTheirIntentsAndOtherSitesOpenInTheInAppBrowser() throws Exception {
		// tel: becomes ACTION_DIAL with the number unchanged.
		AppHost.click(main.webView, "tel:0312345678");
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0312345678", dial.getDataString());
		AppHost.click(main.webView, "mailto:shop@example.com");
		assertEquals(Intent.ACTION_SENDTO, started().getAction());
		AppHost.click(main.webView, "http://www.youtube.com/watch?v=abc123");
		// YouTube watch URLs and movie-link keys both open the vnd.youtube scheme with only the
		// video id.
		assertEquals("vnd.youtube:abc123", started().getDataString());
		AppHost.click(main.webView, "movie-link://?youtube_key=xyz");
		assertEquals("vnd.youtube:xyz", started().getDataString());
		AppHost.click(main.webView, "navistart://?lat=35.1&lng=139.2&name=shop");
		Intent navi = started();
		// navistart's lat, lng and name become a google.navigation URI aimed explicitly at the
		// Google Maps package.
		assertEquals("google.navigation:///?ll=35.1,139.2&q=shop", navi.getDataString());
		assertEquals("com.google.android.apps.maps", navi.getComponent().getPackageName());

		// Hosts other than the service host open CasaWebViewActivity, with the URL in
		// couponland_url and shop_id "30".
		AppHost.click(main.webView, "http://other.example/page?id=1");
		Intent casa = started();
		assertEquals(CasaWebViewActivity.class.getName(), casa.getComponent().getClassName());
		assertEquals("http://other.example/page?id=1", casa.getStringExtra("couponland_url"));
		assertEquals("30", casa.getStringExtra("shop_id"));
		AppHost.click(main.webView, "link://?page_id=http%3A%2F%2Ftemplate.example%2Fp");
		assertEquals("http://template.example/p", started().getStringExtra("couponland_url"));

		int from = AppHost.requestCount();
		// Each kind opens its decoded url in the app and logs /api/access/<kind> with mid 5. Note
		// that links use "guide", while the section routes above use "guid".
		for (String kind : new String[] {"house", "live", "enterprise", "map", "guide"}) {
			AppHost.click(main.webView, kind + "-link://?url=http%3A%2F%2Fpartner.example%2F" + kind + "&mid=5");
			Intent intent = started();
			assertEquals(CasaWebViewActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("http://partner.example/" + kind, intent.getStringExtra("couponland_url"));
			AppHost.awaitRequest(from, "http://portal.example/api/access/" + kind + "?key=YOUR_API_KEY&uid=" + uid + "&mid=5");
		}
		// 動画アプリのない端末：何も開かず、落ちない
		shadowOf(app).checkActivities(true);
		assertTrue(AppHost.click(main.webView, "http://www.youtube.com/watch?v=abc123"));
		assertTrue(AppHost.click(main.webView, "movie-link://?youtube_key=xyz"));
	}

	@Test
	public void finishedPagesSetTheHeaderAndTheSelectedFooterButton() throws Exception {
		WebView web = main.webView;
		// Each row pairs a finished page URL with the footer button that must then be selected;
		// the notice detail selects the inquiry button and setting selects the tel button.
		String[][] pages = {
			{"http://sp.service.example/sp/notice?sid=30&uid=" + uid, "btnFooterNotice"},
			{"http://sp.service.example/sp/notice/detail?sid=30&nid=1", "btnFooterInquiry"},
			{"http://sp.service.example/sp/setting?sid=30", "btnFooterTel"},
			{"http://sp.service.example/sp/top-menu?sid=30&uid=" + uid, "btnFooterHome"},
		};
		for (String[] page : pages) {
			shadowOf(web).getWebViewClient().onPageFinished(web, page[0]);
			// The view id is looked up by resource name, because the table holds names rather than
			// R constants.
			int id = main.getResources().getIdentifier(page[1], "id", main.getPackageName());
			assertTrue(page[1], main.findViewById(id).isSelected());
		}
		assertEquals(View.GONE, main.findViewById(R.id.header).getVisibility());
		main.findViewById(R.id.btnFooterTel).performClick();
		// An event detail page must show the header and keep the tel button clicked just before it
		// selected.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://sp.service.example/sp/event/detail?sid=30&eid=1");
		assertEquals(View.VISIBLE, main.findViewById(R.id.header).getVisibility());
		assertTrue(main.findViewById(R.id.btnFooterTel).isSelected());

		// 読み込みエラーの後はタイトルを空にする
		((TextView) main.findViewById(R.id.lblHeaderTitle)).setText("x");
		// Error code -2 arrives before onPageFinished for the same URL, and the title must then be
		// cleared rather than set.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "error", "http://sp.service.example/sp/tel?sid=30");
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://sp.service.example/sp/tel?sid=30");
		assertEquals("", ((TextView) main.findViewById(R.id.lblHeaderTitle)).getText().toString());
		// 次のページは通常どおり
		String notice = "http://sp.service.example/sp/notice?sid=30&uid=" + uid;
		// Starting the next page must end the error state, so its finish selects the notice button
		// again.
		shadowOf(web).getWebViewClient().onPageStarted(web, notice, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, notice);
		assertTrue(main.findViewById(R.id.btnFooterNotice).isSelected());
	}

	@Test
	public void backLeavesTheSettingsLayerThenGoesBackAndShareOpensTheChooser() throws Exception {
		main.findViewById(R.id.btnFooterNotice).performClick();
		// setCanGoBack(true) lets the back key reach WebView.goBack.
		shadowOf(main.webView).setCanGoBack(true);
		AppHost.click(main.webView, "setting:");
		assertEquals(View.VISIBLE, main.findViewById(R.id.laySetting).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.layWebview).getVisibility());

		// While the settings layer is showing, back only hides it and returns true, without
		// calling goBack.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.laySetting).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layWebview).getVisibility());
		assertEquals(0, shadowOf(main.webView).getGoBackInvocations());
		// With the layer gone, the back key calls goBack once, and the header back button calls it
		// a second time.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
		main.findViewById(R.id.btnHeaderBack).performClick();
		assertEquals(2, shadowOf(main.webView).getGoBackInvocations());

		main.findViewById(R.id.btnHeaderShare).performClick();
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a text intent with the download message and the shop's download URL
		// for sid 30.
		assertEquals("[ショップアプリ]アプリをダウンロードしてください。http://sp.service.example/app/download?sid=30",
				share.getStringExtra(Intent.EXTRA_TEXT));
		AppHost.click(main.webView, "sns:");
		// Only checks that sns: starts some activity.
		assertNotNull(started());
	}
}
