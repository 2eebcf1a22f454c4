package com.sytalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ジョブ6（トップメニュー画面）とジョブ7（アプリ内ブラウザ） */
@RunWith(RobolectricTestRunner.class)
public class TopAndBrowserTest {

	private String uid;

	@Before
	public void start() throws Exception {
		uid = SharedData.getUUID(AppHost.launchMain());
	}

	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void topMenuLinksOpenTheirSectionInTheMainScreen() throws Exception {
		TopWebViewActivity top = Robolectric.buildActivity(TopWebViewActivity.class).setup().get();
		WebView web = (WebView) top.findViewById(R.id.webViewTop);
		assertEquals("http://portal.example/sp/top-menu?sid=30&uid=" + uid, shadowOf(web).getLastLoadedUrl());

		String[][] links = {
			{"top-menu-house:", "http://sp.service.example/sp/house?sid=30&uid=" + uid},
			{"top-menu-event://?page_id=12", "http://sp.service.example/sp/event/detail?sid=30&eid=12"},
			{"top-menu-coupon:", "http://sp.service.example/sp/top-coupon?sid=30&uid=" + uid},
			{"top-menu-inquiry:", "http://sp.service.example/sp/inquiry/edit?sid=30&uid=" + uid + "&tel=&address="},
			{"top-menu-shop:", "http://sp.service.example/sp/top-menu?sid=30&uid=" + uid},
		};
		for (String[] link : links) {
			assertTrue(AppHost.click(web, link[0]));
			Intent intent = shadowOf(top).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
			WebViewActivity main = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
			assertEquals(link[0], link[1], shadowOf(main.webView).getLastLoadedUrl());
		}

		AppHost.click(web, "top-menu-sns:");
		Intent chooser = shadowOf(top).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("http://portal.example/app/download?sid=30"));
		AppHost.click(web, "http://news.example/article");
		Intent browser = shadowOf(top).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news.example/article", browser.getDataString());
		AppHost.click(web, "http://portal.example/sp/top-menu/next");
		assertNull(shadowOf(top).getNextStartedActivity());

		assertTrue(top.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertTrue(top.isFinishing());
	}

	@Test
	public void inAppBrowserLoadsFollowsSharesAndGoesBack() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CasaWebViewActivity.class)
				.putExtra("shop_id", "30").putExtra("couponland_url", "http://partner.example/house");
		CasaWebViewActivity casa = Robolectric.buildActivity(CasaWebViewActivity.class, intent).setup().get();
		WebView web = (WebView) casa.findViewById(R.id.webViewCp);
		assertEquals("http://partner.example/house", shadowOf(web).getLastLoadedUrl());
		assertTrue(AppHost.click(web, "http://partner.example/house/2"));
		assertEquals("http://partner.example/house/2", shadowOf(web).getLastLoadedUrl());

		casa.findViewById(R.id.btnHeaderShare).performClick();
		Intent chooser = shadowOf(casa).getNextStartedActivity();
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("http://sp.shop-app.example/app/download?sid=30"));

		shadowOf(web).setCanGoBack(true);
		casa.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(casa.isFinishing());
		shadowOf(web).setCanGoBack(false);
		casa.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(casa.isFinishing());
	}
}
