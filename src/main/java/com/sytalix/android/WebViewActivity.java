/*
 * Runs the shop app's main screen, which holds three stacked panes: a WebView showing server
 * pages, a Google map with the shop's pin, and a settings pane. Only one pane is visible at a
 * time. onCreate reads the launching intent, sets up the WebView (which loads the home page at
 * once), asks the shop API for data, and then opens any page the intent asked for. Most navigation
 * methods do the same steps: show the web pane, clear the footer selection, send an analytics
 * view, and load a URL built from shopId and the stored UUID. The server helpers share one Volley
 * queue, which onStop stops and sendSetting starts again. The map and analytics only work once the
 * shop record has been read from the local provider into the cached shop field.
 */
package com.sytalix.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ShareCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.api.AccessLogApi;
import com.sytalix.android.api.AccessUrlLogApi;
import com.sytalix.android.api.CouponUsedApi;
import com.sytalix.android.api.FooterNewApi;
import com.sytalix.android.api.PushDetailApi;
import com.sytalix.android.api.ShopApi;
import com.sytalix.android.api.StampResetApi;
import com.sytalix.android.api.TicketLoadApi;
import com.sytalix.android.api.UserCheckApi;
import com.sytalix.android.common.DeployUtil;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.common.StringUtil;
import com.sytalix.android.db.DataProvider;
import com.sytalix.android.db.ShopDto;
import com.sytalix.android.fragment.AccountDialogFragment;
import com.sytalix.android.ta00030.R;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

/**
 * Suppresses the lint warning for setWebView, which turns on JavaScript for every page this
 * activity loads.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends FragmentActivity {
	/**
	 * Intent extra keys. onCreate reads mode, page id, topmenu, model type and shop id. All but
	 * shop id go through null2string, because the code later calls equals or length on them.
	 */
	public static final String INTENT_MODE = "mode";
	public static final String INTENT_PAGE_ID = "page_id";
	public static final String INTENT_TOPMENU = "topmenu";
	public static final String INTENT_MODEL_TYPE = "model_type";
	public static final String INTENT_SHOP_ID = "shop_id";
	public static final String INTENT_SHOP_NAME = "shop_name";
	public static final String MODEL_TYPE_CHAIN = "chain";
	/**
	 * Assigned in setWebView, which onCreate calls before any loader. Every method that loads a
	 * page or builds FooterNewApi or PushDetailApi depends on that order.
	 */
	public WebView webView;

	/**
	 * Stays non-null while the stamp-reset dialog is open. resetStamp uses it as a guard so only
	 * one dialog shows, and each way of closing the dialog sets it back to null.
	 */
	private AlertDialog.Builder alertDialogBuilder = null;
	/**
	 * Zoom level used both for the first camera position in setMap and for the camera animation in
	 * setMarker.
	 */
	private float mapZoom = 16.0f;
	/**
	 * Cache filled only by getLocalShopData, after a provider query that finds a row. Once set it
	 * is never reloaded here. setMap and sendAnalytics read this field directly, so they act as if
	 * there is no shop until something has called getLocalShopData.
	 */
	private ShopDto shop = null;
	/**
	 * A single queue shared by every API helper and by sendSetting. It is built on the application
	 * context in onCreate, or lazily in sendSetting.
	 */
	private RequestQueue rq = null;
	/**
	 * Each helper is built the first time it is needed and then reused with the same queue and
	 * shop id.
	 */
	private PushDetailApi pushDetailApi = null;
	private ShopApi shopApi = null;
	private TicketLoadApi ticketLoadApi = null;
	private AccessLogApi accesslogapi = null;
	private AccessUrlLogApi accessurllogapi = null;
	private CouponUsedApi couponusedapi = null;
	private FooterNewApi footernewapi = null;

	/* ナビ用 */
	private String lat_navi;
	/**
	 * The last navigation target passed to OnClickNavi or OnClickNaviVisible. The navi button's
	 * listener reads these fields when it is clicked, so a later call changes where an
	 * already-shown button leads.
	 */
	private String lng_navi;
	private String name_navi;

	/**
	 * Hold the last dialog shown, so a repeated check can dismiss it before building a new one
	 * instead of stacking dialogs.
	 */
	private AlertDialog alertGps;
	private AlertDialog alertNetWork;

	/**
	 * shopId is replaced in onCreate for any non-empty model type, and it becomes null if that
	 * intent has no shop id extra. The other three are always strings after onCreate, because of
	 * null2string.
	 */
	private String shopId = null;
	private String modelType = null;
	private String pageMode = null;
	private String topMenu = null;
	private String page_id = null;
	/**
	 * Created once in setMarker. getShopData passes its value to ShopApi when that helper is
	 * built.
	 */
	private Marker makShop;
	private GoogleMap map;
	/**
	 * Result code sent back to the caller by OnClickAppHome, and by result() for any shop other
	 * than "30".
	 */
	public static final int STATUS_RESULT_APP_HOME = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, because window features cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webview);

		// Default shop id. It is still in effect for the account dialog below, because the intent
		// is read only afterwards.
		shopId = "30";// ★HARDCORD★

		// Runs on every create. Starting a service that is already running just delivers another
		// start command to it.
		Intent intentLocationService = new Intent(this, LocationService.class);
		startService(intentLocationService);

		// This is always null on a fresh instance. The application context keeps the queue from
		// holding a reference to the activity.
		if (rq == null) {
			rq = Volley.newRequestQueue(this.getApplicationContext());
		}

		// Runs before the intent is read, so the dialog always receives the default shop id, not
		// one from the intent.
		if (SharedData.isFirstSegment(this.getApplicationContext())) {
			// ダイアログ

			AccountDialogFragment accountDialogFragment = new AccountDialogFragment();
			Bundle args = new Bundle();
			args.putString("shopId", shopId);
			accountDialogFragment.setArguments(args);

			FragmentManager fragmentManager = getSupportFragmentManager();
			accountDialogFragment.show(fragmentManager, "");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			this.modelType = StringUtil.null2string(intent.getStringExtra(WebViewActivity.INTENT_MODEL_TYPE));
			this.topMenu = StringUtil.null2string(intent.getStringExtra(WebViewActivity.INTENT_TOPMENU));
			this.page_id = StringUtil.null2string(intent.getStringExtra(WebViewActivity.INTENT_PAGE_ID));

			((ImageButton) findViewById(R.id.btnAppHome)).setVisibility(View.GONE);

			// Three cases. "shortcut" takes the shop id and hides both back and home. Any other
			// non-empty type takes the shop id, shows back, and reads the mode. An empty type
			// keeps the default shop and hides back.
			if (this.modelType.equals("shortcut")) {
				this.shopId = intent.getStringExtra(WebViewActivity.INTENT_SHOP_ID);
				((ImageButton) findViewById(R.id.btnHeaderBack)).setVisibility(View.GONE);
				((ImageButton) findViewById(R.id.btnAppHome)).setVisibility(View.GONE);
			} else if (this.modelType.length() > 0) {
				this.shopId = intent.getStringExtra(WebViewActivity.INTENT_SHOP_ID);
				((ImageButton) findViewById(R.id.btnHeaderBack)).setVisibility(View.VISIBLE);
				this.pageMode = StringUtil.null2string(intent.getStringExtra(WebViewActivity.INTENT_MODE));
			} else {
				((ImageButton) findViewById(R.id.btnHeaderBack)).setVisibility(View.GONE);
			}
		}

		((LinearLayout) findViewById(R.id.footer)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.header)).setVisibility(View.GONE);

		// The order matters. setWebView creates webView and loads the home page, setSetting syncs
		// the toggles, and openTopMenu then replaces the home page with the requested one, if any.
		setWebView();
		setSetting();
		getShopData();
		openTopMenu();

	}

	/**
	 * トップメニューから指定された画面を開く
	 */
	private void openTopMenu() {
		// Maps the topmenu extra to a page. An empty or unknown value leaves the home page from
		// setWebView. The branches that take a View pass the matching footer button so it gets
		// selected. The detail branches pass page_id through unchanged.
		if (this.topMenu.equals("top_menu")) {
			OnClickTopMenu();
		} else if (this.topMenu.equals("top_stamp")) {
			OnClickTopStamp();
		} else if (this.topMenu.equals("top_event")) {
			OnClickTopEvent(findViewById(R.id.btnFooterEvent));
		} else if (this.topMenu.equals("top_event_detail")) {
			OnClickTopEventDetail(this.page_id);
		} else if (this.topMenu.equals("top_movie")) {
			OnClickTopMovie();
		} else if (this.topMenu.equals("top_push")) {
			OnClickTopPush(findViewById(R.id.btnFooterNotice));
		} else if (this.topMenu.equals("top_info")) {
			OnClickTopInfo();
		} else if (this.topMenu.equals("top_coupon")) {
			OnClickTopCoupon();
		} else if (this.topMenu.equals("top_coupon_detail")) {
			OnClickTopCouponDetail(this.page_id);
		} else if (this.topMenu.equals("top_photo")) {
			OnClickTopPhoto();
		} else if (this.topMenu.equals("top_enterprise")) {
			OnClickTopEnterprise();
		} else if (this.topMenu.equals("top_house")) {
			OnClickTopHouse();
		} else if (this.topMenu.equals("top_live")) {
			OnClickTopLive();
		} else if (this.topMenu.equals("top_map")) {
			OnClickTopMap();
		} else if (this.topMenu.equals("top_guid")) {
			OnClickTopGuid();
		} else if (this.topMenu.equals("top_inquiry")) {
			OnClickInquiry(findViewById(R.id.btnFooterInquiry));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the dispatcher threads. Requests queued later stay pending until start() is
		// called, which sendSetting does.
		if (rq != null) {
			rq.stop();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls, such as the push_key lookup in onResume, see the newest
		// intent instead of the one that created the activity.
		setIntent(intent);
	}

	@Override
	public void onResume() {

		super.onResume();
		// Paired with webView.onPause in onPause, so the WebView resumes whenever the activity
		// does.
		webView.onResume();

		// Runs on every resume, so returning to the screen with no network shows the warning
		// again.
		checkConnected();

		// Asks for shop data again only when a GCM registration id is stored and the SharedData
		// started flag is 0.
		if (!GCMRegistrar.getRegistrationId(getApplicationContext()).equals("")) {
			if (SharedData.getStarted(getApplicationContext()) == 0) {
				// SharedDataへの登録終了
				getShopData();
			}
		}

		// getMap can return null, for example while Google Play services is unavailable. The map
		// is then left null and fetched again on the next resume. setMap runs only once a map
		// exists.
		if (this.map == null) {
			SupportMapFragment frag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			this.map = frag.getMap();
			if (this.map != null) {
				setMap();
			}
		}

		// Event type "1" or "2" loads the push detail for the current intent's push_key. Clearing
		// the type and id afterwards makes this happen once, not on every resume.
		if (SharedData.getEventType(this).equals("2") || SharedData.getEventType(this).equals("1")) {
			String pushKey = getIntent().getStringExtra("push_key");
			getPushDetail(pushKey);
			SharedData.setEventType(this, "");
			SharedData.setEventId(this, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// clearCache(true) also deletes the disk cache. The cache-first mode set in setWebView
		// therefore only reuses pages within one foreground session.
		webView.clearCache(true);
		webView.clearMatches();
		webView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Handles the back key only when the WebView has history. Otherwise the default handling
		// runs, which normally finishes the activity. The navi button is hidden on every handled
		// press.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {

			((Button) findViewById(R.id.navi_button2)).setVisibility(View.GONE);

			if (webView == null) {

			} else {

				FrameLayout lySetting = (FrameLayout) findViewById(R.id.laySetting);

				// If the settings pane is showing, back returns to the web pane without changing
				// WebView history.
				if (lySetting.getVisibility() == View.VISIBLE) {
					((FrameLayout) findViewById(R.id.layWebview)).setVisibility(View.VISIBLE);
					((FrameLayout) findViewById(R.id.layMap)).setVisibility(View.INVISIBLE);
					((FrameLayout) findViewById(R.id.laySetting)).setVisibility(View.INVISIBLE);
				} else {
					webView.goBack();
				}

			}

			// Returning true consumes the key so the activity does not also finish.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void checkConnected() {
		if (!isConnected()) {
			// Dismisses an earlier warning still on screen, so repeated resumes never stack two
			// dialogs.
			if (this.alertNetWork != null && this.alertNetWork.isShowing()) {
				this.alertNetWork.dismiss();
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			this.alertNetWork = alertDialogBuilder.create();
			this.alertNetWork.setTitle(getString(R.string.msg_network_check_title));
			this.alertNetWork.setMessage(getString(R.string.msg_network_check_message));
			// The OK listener is empty. The button only closes the dialog.
			this.alertNetWork.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}
					);

			// Returning false leaves every key, back included, to the dialog's default handling,
			// so back still closes it.
			this.alertNetWork.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					event.getKeyCode();
					return false;
				}
			}
			);

			this.alertNetWork.show();
		}
	}

	protected boolean isConnected() {
		// getActiveNetworkInfo returns null when there is no default network, which is treated as
		// offline.
		ConnectivityManager cm = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return cm.getActiveNetworkInfo().isConnected();
		} else {
			return false;
		}
	}

	/**
	 * 位置情報設定が有効になっているかを確認
	 * 
	 * @return true：有効 false:無効
	 */
	private boolean isGps() {
		// Returns true when either provider is allowed. Otherwise it also shows a dialog whose OK
		// button opens the system location settings. OnClickMap calls it only for that dialog and
		// ignores the result.
		boolean isEnabled = true;
		String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list. For example, "network"
		// alone passes, while an empty string fails both checks.
		if (!provider.contains("gps") && !provider.contains("network")) {
			if (this.alertGps != null && this.alertGps.isShowing()) {
				this.alertGps.dismiss();
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			this.alertGps = alertDialogBuilder.create();
			this.alertGps.setTitle(getString(R.string.msg_gps_check_title));
			this.alertGps.setMessage(getString(R.string.msg_gps_check_message));
			this.alertGps.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							startActivity(intent);
						}
					}
					);
			this.alertGps.show();
			// Set only after the dialog is shown, so a false result always means the user has been
			// prompted.
			isEnabled = false;
		}

		return isEnabled;
	}

	// *****************************新ナビ　ホーム画面************************************************//
	public void OnClickHome(View v) {

		// Built once, after setWebView has assigned webView. The first call comes from setWebView
		// itself.
		if (footernewapi == null) {
			footernewapi = new FooterNewApi(this, rq, webView);
		}
		footernewapi.load();
		// The usual order is: show the web pane, clear every footer button, then select the tapped
		// one. Reversing the last two would leave nothing selected.
		webViewVisible();
		setButtonSelected();
		((ImageButton) v).setSelected(true);
		// ホームページ
		this.sendAnalytics(getString(R.string.navi_title_home));

		// The uid query value comes from the UUID stored in SharedData. The %1$s and %2$s
		// positional arguments fill shopId and uid.
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/top-menu?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
	}

	// ******************************新ナビ　お知らせ********************************************//
	public void OnClickTopPush(View v) {
		webViewVisible();
		setButtonSelected();
		((ImageButton) v).setSelected(true);
		this.sendAnalytics(getString(R.string.navi_title_news));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/notice?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
		// One AccessLogApi is shared by all sections, which tell themselves apart by the key
		// passed to load, here notice_access_time.
		if (accesslogapi == null) {
			accesslogapi = new AccessLogApi(this, rq, this.shopId);
		}
		accesslogapi.load("notice_access_time");
	}

	// *****************************新ナビ　イベント************************************************//
	public void OnClickTopEvent(View v) {
		webViewVisible();
		setButtonSelected();
		((ImageButton) v).setSelected(true);
		this.sendAnalytics(getString(R.string.navi_title_event));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/top-calendar?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
		if (accesslogapi == null) {
			accesslogapi = new AccessLogApi(this, rq, this.shopId);
		}
		accesslogapi.load("event_access_time");

	}

	// *****************************新ナビ　クーポン************************************************//
	public void OnClickTopCoupon() {
		// This variant takes no View, so it does not touch the footer selection. Only the entry
		// points that receive a button change it.
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_coupon));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/top-coupon?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
		if (accesslogapi == null) {
			accesslogapi = new AccessLogApi(this, rq, this.shopId);
		}
		accesslogapi.load("coupon_access_time");
	}

	// *****************************新ナビ　スタンプ************************************************//
	public void OnClickTopStamp() {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_stamp));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/stamp?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
	}

	// *****************************新ナビ　家を買う************************************************//
	public void OnClickTopHouse() {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_house));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/house?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
		if (accesslogapi == null) {
			accesslogapi = new AccessLogApi(this, rq, this.shopId);
		}
		accesslogapi.load("house_access_time");
	}

	// *****************************新ナビ　フォトギャラリー************************************************//
	public void OnClickTopPhoto() {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_photo));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/photocategory?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
		if (accesslogapi == null) {
			accesslogapi = new AccessLogApi(this, rq, this.shopId);
		}
		accesslogapi.load("photo_access_time");
	}

	// *****************************新ナビ　ムービーギャラリー************************************************//
	public void OnClickTopMovie() {
		// Unlike most pages here, the movie URL carries only the shop id and no uid.
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_movie));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/movie?sid=%1$s",
				this.shopId
				));
		if (accesslogapi == null) {
			accesslogapi = new AccessLogApi(this, rq, this.shopId);
		}
		accesslogapi.load("movie_access_time");
	}

	// *****************************新ナビ　ライブ************************************************//
	public void OnClickTopLive() {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_live));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/live?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
		if (accesslogapi == null) {
			accesslogapi = new AccessLogApi(this, rq, this.shopId);
		}
		accesslogapi.load("live_access_time");
	}

	// *****************************新ナビ　会社案内************************************************//
	public void OnClickTopEnterprise() {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_enterprise));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/enterprise?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
		if (accesslogapi == null) {
			accesslogapi = new AccessLogApi(this, rq, this.shopId);
		}
		accesslogapi.load("enterprise_access_time");
	}

	// *****************************新ナビ　地図************************************************//
	public void OnClickTopMap() {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_map));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/access-map?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
		if (accesslogapi == null) {
			accesslogapi = new AccessLogApi(this, rq, this.shopId);
		}
		accesslogapi.load("map_access_time");
	}

	// *****************************新ナビ　マイページ************************************************//
	public void OnClickMypage() {
		webViewVisible();
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/mypage?sid=%1$s",
				this.shopId
				));
	}

	// *****************************新ナビ　お問合せ************************************************//
	public void OnClickInquiry(View v) {
		webViewVisible();
		setButtonSelected();
		((ImageButton) v).setSelected(true);
		// Tel and address come from SharedData and are URL-encoded, because they go into query
		// parameters.
		String tel = SharedData.getTel(getApplicationContext());
		String address = SharedData.getAddress(getApplicationContext());

		this.sendAnalytics(getString(R.string.navi_title_inquiry));
		// The uid is inserted as stored, without encoding, and is followed by the encoded tel and
		// address.
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/inquiry/edit?sid=%1$s&uid=%2$s" +
				"&tel=%3$s" +
				"&address=%4$s",
				this.shopId, SharedData.getUUID(getApplicationContext()), StringUtil.url2encode(tel), StringUtil.url2encode(address)
				));
	}

	// *****************************新ナビ　初回登録情報************************************************//
	public void OnClickTopInfo() {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_info));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/setting?sid=%1$s",
				this.shopId
				));
	}

	// *****************************新ナビ　見どころ************************************************//
	public void OnClickTopGuid() {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_guide));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/guid?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
		if (accesslogapi == null) {
			accesslogapi = new AccessLogApi(this, rq, this.shopId);
		}
		accesslogapi.load("guid_access_time");
	}

	// *****************************新ナビ　電話************************************************//
	public void OnClickTel(View v) {
		webViewVisible();
		setButtonSelected();
		((ImageButton) v).setSelected(true);
		this.sendAnalytics(getString(R.string.navi_title_tel));
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/tel?sid=%1$s",
				this.shopId
				));
	}

	/**
	 * Same form as OnClickInquiry, plus the event id, inserted unencoded, and schedule_flg=1. It
	 * leaves the footer selection and analytics unchanged.
	 */
	public void OnClickInquiryEvent(String eid) {
		webViewVisible();
		String tel = SharedData.getTel(getApplicationContext());
		String address = SharedData.getAddress(getApplicationContext());
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/inquiry/edit?sid=%1$s&uid=%2$s" +
				"&eid=%3$s" +
				"&schedule_flg=1" +
				"&tel=%4$s" +
				"&address=%5$s",
				this.shopId, SharedData.getUUID(getApplicationContext()), eid, StringUtil.url2encode(tel), StringUtil.url2encode(address)
				));
	}

	/**
	 * Reports the coupon through a single reused CouponUsedApi. It loads no page itself.
	 */
	public void OnClickCouponUser(String couponId) {
		if (couponusedapi == null) {
			couponusedapi = new CouponUsedApi(this, rq, this.shopId);
		}
		couponusedapi.load(couponId);
	}

	/**
	 * Appends "&uid=…", so the given url must already have a query string for the uid to become a
	 * parameter.
	 */
	public void OnClickFreeDetail(String url) {
		webView.loadUrl(url + "&uid=" + SharedData.getUUID(getApplicationContext()));
	}

	public void OnClickLinkList() {
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/setting/link?sid=%1$s",
				this.shopId
				));
	}

	/**
	 * Hides the footer. Only onCreate makes it visible again, so it stays hidden for the rest of
	 * this activity instance.
	 */
	public void OnClickTopMenu() {
		webViewVisible();
		((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

		webView.loadUrl(String.format(
				"http://sp.service.example/sp/menu?sid=%1$s",
				this.shopId
				));
	}

	public void OnClickTopEventDetail(String pageid) {
		webViewVisible();

		webView.loadUrl(String.format(
				"http://sp.service.example/sp/event/detail?sid=%1$s&eid=%2$s",
				this.shopId, pageid
				));
	}

	public void OnClickTopCouponDetail(String pageid) {
		webViewVisible();
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/top-coupon?sid=%1$s&uid=%2$s&cid=%3$s",
				this.shopId, SharedData.getUUID(getApplicationContext()), pageid
				));

	}

	/**
	 * Opens the Google Maps navigation activity directly by class name, so that app component must
	 * be installed for startActivity to succeed.
	 */
	public void OnClickNavi(String lat, String lng, String name) {
		lat_navi = lat;
		lng_navi = lng;
		name_navi = name;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
		// The name is escaped with Uri.encode, so spaces or "&" in it cannot break the q
		// parameter. For example, a name "A&B" becomes "A%26B".
		Uri uri = Uri.parse("google.navigation:///?ll=" + lat_navi + "," + lng_navi + "&q=" + Uri.encode(name_navi));
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * Shows the floating navi button and stores the target. The back key hides the button again.
	 */
	public void OnClickNaviVisible(String lat, String lng, String name) {

		final Button btn = (Button) findViewById(R.id.navi_button2);

		btn.setVisibility(Button.VISIBLE);
		lat_navi = lat;
		lng_navi = lng;
		name_navi = name;

		// Replaces any earlier listener. The click handler reads lat_navi, lng_navi and name_navi
		// when it fires, not the values passed to this call.
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
				Uri uri = Uri.parse("google.navigation:///?ll=" + lat_navi + "," + lng_navi + "&q=" + name_navi);
				intent.setData(uri);
				startActivity(intent);
			}
		});
	}

	// *****************************新ナビ　地図************************************************//
	public void OnClickMap(View v) {
		this.sendAnalytics(getString(R.string.navi_title_map));

		// If Google Play services is available, the map pane is used. Otherwise the same access
		// map is loaded as a web page.
		int googlePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (ConnectionResult.SUCCESS == googlePlayAvailable) {
			((FrameLayout) findViewById(R.id.layWebview)).setVisibility(View.INVISIBLE);
			((FrameLayout) findViewById(R.id.layMap)).setVisibility(View.VISIBLE);
			((FrameLayout) findViewById(R.id.laySetting)).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.lblHeaderTitle)).setText(getString(R.string.navi_title_map));
			setButtonSelected();
			((ImageButton) v).setSelected(true);
			// Called for its location-settings prompt only. setMarker then centres the camera on
			// the shop, or requests shop data if no local record exists.
			this.isGps();
			this.setMarker();
		} else {
			webViewVisible();
			setButtonSelected();
			((ImageButton) v).setSelected(true);
			this.isGps();
			webView.loadUrl(String.format(
					"http://sp.service.example/sp/access-map?sid=%1$s&uid=%2$s",
					this.shopId, SharedData.getUUID(getApplicationContext())
					));
		}
	}

	// *****************************新ナビ　クーポン************************************************//
	public void OnClickCoupon() {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_coupon));
		setButtonSelected();
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/top-coupon?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
	}

	// *****************************新ナビ　イベント************************************************//
	public void OnClickEvent() {
		// Does not switch panes or send analytics. The calendar loads into the WebView even while
		// the map or settings pane is showing.
		setButtonSelected();
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/top-calendar?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
	}

	// ****************************シェアボタン********************************************//
	public void OnClickSns() {
		// Opens the system share chooser with plain text. OnClickHeaderShare builds the same text.
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
		builder.setChooserTitle(getString(R.string.app_name));

		// The text is the bracketed app name and the share message, followed directly by the
		// download link for this shop id.
		String shareText = "[" + getString(R.string.app_name) + "]" + getString(R.string.msg_share);// 共有メッセージ
		shareText += String.format("http://sp.service.example/app/download?sid=%1$s", this.shopId);// 共有URL

		builder.setText(shareText);
		builder.setType("text/plain");
		builder.startChooser();
	}

	// *****************************新ナビ　イベント************************************************//
	public void OnClickEvent(View v) {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_event));
		setButtonSelected();
		((ImageButton) v).setSelected(true);
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/top-calendar?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
	}

	public void OnClickEventDetail(View v) {
		webViewVisible();
		setButtonSelected();
		((ImageButton) v).setSelected(true);
	}

	// *****************************新ナビ　プッシュ************************************************//
	public void OnClickPushList(View v) {
		// Does nothing while the notice button is already selected, so tapping it again does not
		// reload the list.
		if (!((ImageButton) v).isSelected()) {
			webViewVisible();
			this.sendAnalytics(getString(R.string.navi_title_news));
			setButtonSelected();
			((ImageButton) v).setSelected(true);
			webView.loadUrl(String.format(
					"http://sp.service.example/sp/notice?sid=%1$s&uid=%2$s",
					this.shopId, SharedData.getUUID(getApplicationContext())
					));

		}
	}

	public void OnClickPushDetail(View v) {
		webViewVisible();
		setButtonSelected();
		((ImageButton) v).setSelected(true);
	}

	public void OnClickOther(View v) {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_info));

		setButtonSelected();
		((ImageButton) v).setSelected(true);
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/setting?sid=%1$s",
				this.shopId
				));
	}

	public void OnClickEnterprise(View v) {
		webViewVisible();
		this.sendAnalytics(getString(R.string.navi_title_info));
		setButtonSelected();
		((ImageButton) v).setSelected(true);
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/enterprise?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
	}

	public void OnClickHeaderShare(View v) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
		builder.setChooserTitle(getString(R.string.app_name));

		String shareText = "[" + getString(R.string.app_name) + "]" + getString(R.string.msg_share);// 共有メッセージ
		shareText += String.format("http://sp.service.example/app/download?sid=%1$s", this.shopId);// 共有URL

		builder.setText(shareText);
		builder.setType("text/plain");
		builder.startChooser();
	}

	public void OnClickMapNavi(View v) {
		// Uses the cached or freshly queried local record. If none exists, shop data is requested
		// instead and nothing is launched.
		ShopDto shop = getLocalShopData();
		if (shop != null) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
			Uri uri = Uri.parse("google.navigation:///?ll=" + String.valueOf(shop.getLat()) + "," + String.valueOf(shop.getLng()) + "&q=" + shop.getShopName());
			intent.setData(uri);
			startActivity(intent);
		} else {
			this.getShopData();
		}
	}

	/**
	 * Blocks further taps until sendSetting's response or error listener turns clicking back on.
	 * The new value is stored before the request, so the server receives it.
	 */
	public void OnClickTogglePush(View v) {
		((ToggleButton) v).setClickable(false);
		SharedData.setPush(this.getApplicationContext(), ((ToggleButton) v).isChecked());
		sendSetting((ToggleButton) v);
	}

	public void OnClickToggleMessage(View v) {
		((ToggleButton) v).setClickable(false);
		SharedData.setMessage(this.getApplicationContext(), ((ToggleButton) v).isChecked());
		sendSetting((ToggleButton) v);
	}

	public void OnClickToggleSound(View v) {
		((ToggleButton) v).setClickable(false);
		SharedData.setSound(this.getApplicationContext(), ((ToggleButton) v).isChecked());
		sendSetting((ToggleButton) v);
	}

	public void OnClickAbout(View v) {
		// The counter is kept in SharedData, so taps add up across sessions. Taps one to four
		// store 1 to 4. The fifth stores 5, shows the box, and resets the count to 0.
		SharedData.setClickCount(this.getApplicationContext(), SharedData.getClickCount(this.getApplicationContext()) + 1);
		if (SharedData.getClickCount(this.getApplicationContext()) >= 5) {
			AboutBox.Show(this);
			SharedData.setClickCount(this.getApplicationContext(), 0);
		}
	}

	/**
	 * Sends a URL access log through one reused AccessUrlLogApi, with the action and id passed
	 * straight through.
	 */
	public void AccessLogUrl(String action, String mid) {
		if (accessurllogapi == null) {
			accessurllogapi = new AccessUrlLogApi(this, rq, this.shopId);
		}
		accessurllogapi.load(action, mid);
	}

	public void OnClickPageBack(View v) {

		// Same as the back key, but does nothing at the start of the history and leaves the navi
		// button alone.
		FrameLayout lySetting = (FrameLayout) findViewById(R.id.laySetting);

		if (lySetting.getVisibility() == View.VISIBLE) {
			((FrameLayout) findViewById(R.id.layWebview)).setVisibility(View.VISIBLE);
			((FrameLayout) findViewById(R.id.layMap)).setVisibility(View.INVISIBLE);
			((FrameLayout) findViewById(R.id.laySetting)).setVisibility(View.INVISIBLE);
		} else {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		}
	}

	/**
	 * Finishes with the app-home result code so the calling activity can react.
	 */
	public void OnClickAppHome(View v) {
		setResult(STATUS_RESULT_APP_HOME);
		finish();
	}

	/**
	 * Loads the completed-stamp page after clearing the footer selection. It does not switch
	 * panes.
	 */
	public void getTicketPage() {
		setButtonSelected();
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/stamp/topcomplete?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
	}

	public void getStampPage() {
		setButtonSelected();
		webView.loadUrl(String.format(
				"http://sp.service.example/sp/stamp?sid=%1$s&uid=%2$s",
				this.shopId, SharedData.getUUID(getApplicationContext())
				));
	}

	/**
	 * ボタンの選択状態を解除する
	 */
	public void setButtonSelected() {
		((ImageButton) findViewById(R.id.btnFooterHome)).setSelected(false);
		((ImageButton) findViewById(R.id.btnFooterNotice)).setSelected(false);
		((ImageButton) findViewById(R.id.btnFooterEvent)).setSelected(false);
		((ImageButton) findViewById(R.id.btnFooterInquiry)).setSelected(false);
		((ImageButton) findViewById(R.id.btnFooterTel)).setSelected(false);

		// Every call ends with the header back button visible, because the line after this check
		// runs unconditionally.
		if (this.modelType == null) {
			((ImageButton) findViewById(R.id.btnHeaderBack)).setVisibility(View.GONE);
		}
		((ImageButton) findViewById(R.id.btnHeaderBack)).setVisibility(View.VISIBLE);
	}

	/**
	 * Marks the inquiry footer button as selected after clearing the others.
	 */
	public void setPushDetail() {
		setButtonSelected();
		((ImageButton) findViewById(R.id.btnFooterInquiry)).setSelected(true);
	}

	public void setVisibleHeader() {
		((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
	}

	public void setGoneHeader() {
		((LinearLayout) findViewById(R.id.header)).setVisibility(View.GONE);
	}

	public void setPushFooterNew(String newflg) {
		// Only "1" selects the badge image. Any other string selects the plain image.
		if (newflg.equals("1")) {
			((ImageButton) findViewById(R.id.btnFooterNotice)).setImageResource(R.drawable.f_navi_push_new_onoff);
		} else {
			((ImageButton) findViewById(R.id.btnFooterNotice)).setImageResource(R.drawable.f_navi2_onoff);
		}
	}

	public void setEventFooterNew(String newflg) {
		if (newflg.equals("1")) {
			((ImageButton) findViewById(R.id.btnFooterEvent)).setImageResource(R.drawable.f_navi_event_new_onoff);
		} else {
			((ImageButton) findViewById(R.id.btnFooterEvent)).setImageResource(R.drawable.f_navi3_onoff);
		}
	}

	/**
	 * INVISIBLE, unlike GONE, keeps the hidden panes in the layout, so the map fragment stays
	 * attached while the web pane is showing.
	 */
	private void webViewVisible() {
		((FrameLayout) findViewById(R.id.layWebview)).setVisibility(View.VISIBLE);
		((FrameLayout) findViewById(R.id.layMap)).setVisibility(View.INVISIBLE);
		((FrameLayout) findViewById(R.id.laySetting)).setVisibility(View.INVISIBLE);
	}

	/**
	 * The client receives shopId after onCreate has applied the intent, so it sees the final shop
	 * id.
	 */
	private void setWebView() {
		MyWebViewClient client = new MyWebViewClient(this, this.shopId);
		webView = (WebView) findViewById(R.id.webView);

		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient());

		// The same UA string is sent, URL-encoded, in sendSetting's API call.
		webView.getSettings().setUserAgentString(SharedData.getUA(getApplicationContext()));

		webView.getSettings().setJavaScriptEnabled(true);

		// ECLAIR_MR1 is API 7. Newer versions use setPluginState, and older ones use the boolean
		// setter.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		} else {
			webView.getSettings().setPluginsEnabled(true);
		}

		webView.getSettings().setAppCacheEnabled(true);
		// 1024 × 8192 = 8,388,608 bytes, which is 8 MiB of application cache in the app's cache
		// directory.
		webView.getSettings().setAppCacheMaxSize(1024 * 8192);
		webView.getSettings().setAppCachePath(getCacheDir().getPath());

		// Serves cached pages even when stale, and goes to the network only on a miss. onPause
		// clears that cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		// Loads the home page right away and marks the home footer button selected. openTopMenu
		// may replace that page afterwards.
		OnClickHome(findViewById(R.id.btnFooterHome));
	}

	private void getShopData() {
		// The helper is built once, with the marker and shop id as they are at that moment. Later
		// calls reuse it.
		if (shopApi == null) {
			shopApi = new ShopApi(this, rq, this.makShop, this.shopId);
		}
		shopApi.load();
	}

	protected void getTicket() {
		if (ticketLoadApi == null) {
			ticketLoadApi = new TicketLoadApi(this, rq, this.shopId);
		}
		ticketLoadApi.getTicket();
	}

	protected void resetStamp() {

		// Only one dialog at a time: while the builder is non-null, a second call does nothing.
		if (alertDialogBuilder == null) {

			// The themed wrapper gives the dialog the DialogTheme style instead of the activity's
			// theme.
			alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
			alertDialogBuilder.setMessage(getString(R.string.msg_new_stampcard));

			// ポジティブボタン
			alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {
						// A new StampResetApi is built on each confirmation. It uses the
						// activity's shared queue and shop id.
						public void onClick(DialogInterface dialog, int which) {
							StampResetApi api = new StampResetApi(WebViewActivity.this, WebViewActivity.this.rq,
									WebViewActivity.this.shopId
									);
							api.resetStamp();
							// Every exit path clears the builder (OK, cancel, or back and outside
							// touch through onCancel). Otherwise resetStamp could never show the
							// dialog again.
							alertDialogBuilder = null;
						}
					}
					);

			// ネガティブボタン
			alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialogBuilder = null;
						}
					}
					);

			// 戻るで閉じた場合
			alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					alertDialogBuilder = null;
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();

		}
	}

	/**
	 * The push key is passed as read from the intent, which may be null if the extra is missing.
	 */
	protected void getPushDetail(String pushKey) {
		if (pushDetailApi == null) {
			pushDetailApi = new PushDetailApi(this, rq, webView);
		}
		pushDetailApi.load(pushKey);
	}

	public void setMarker() {
		// Reads the local record, querying the provider the first time, so this also fills the
		// cache used by sendAnalytics.
		ShopDto shop = WebViewActivity.this.getLocalShopData();

		if (shop != null) {
			// The marker is added only once. Later calls just move the camera and reopen the info
			// window.
			if (this.makShop == null) {
				this.makShop = this.addMarker(
						shop.getShopName(),
						shop.getAddress(),
						shop.getLat(),
						shop.getLng(),
						BitmapDescriptorFactory.fromResource(R.drawable.map_pin)
						);
			}

			// The camera animates to the shop on every call, at mapZoom.
			LatLng curr = new LatLng(shop.getLat(), shop.getLng());
			map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(curr).zoom(mapZoom).build()));

		} else {
			// With no local record, it requests data from the server. No marker or camera move
			// happens on this call.
			this.getShopData();
		}
		// Opens the info window through CustomInfoWindowAdapter whenever a marker exists, even one
		// added on an earlier call.
		if (this.makShop != null) {
			this.makShop.showInfoWindow();
		}
	}

	// ローカルDBの店舗情報を取得
	protected ShopDto getLocalShopData() {
		// Queries only while the cache is empty. A query that returns no row leaves it null, so
		// the next call queries again.
		if (this.shop == null) {
			// ローカルDBの店舗情報を取得
			ContentResolver contentResolver = this.getContentResolver();
			// The id is quoted by singlequote and concatenated into the selection, so no
			// selectionArgs are used.
			String selection = "id = " + StringUtil.singlequote(this.shopId);
			Cursor cursor = contentResolver.query(DataProvider.URI_M_SHOP, null, selection, null, null);
			if (cursor == null) {
				return null;
			}
			// Only the first matching row is read.
			if (cursor.moveToNext()) {
				this.shop = new ShopDto();
				this.shop.setShopName(cursor.getString(cursor.getColumnIndex("name")));
				// 住所の編集
				String address1 = cursor.getString(cursor.getColumnIndex("address1"));
				String address2 = cursor.getString(cursor.getColumnIndex("address2"));
				// A stored second line equal to the text "null" is dropped. For example, "A" plus
				// "B" gives "A\nB", while "A" plus "null" gives "A".
				this.shop.setAddress(address1 + ((address2.equals("null") ? "" : "\n" + address2)));
				this.shop.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
				this.shop.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
				this.shop.setAppVersion(cursor.getString(cursor.getColumnIndex("app_version")));
				this.shop.setDownloadUrl(cursor.getString(cursor.getColumnIndex("download_url")));
				this.shop.setReserveUrl(cursor.getString(cursor.getColumnIndex("reserve_url")));
				this.shop.setTrackingId(cursor.getString(cursor.getColumnIndex("tracking_id")));
			}
			// Closed whether or not a row was found, but not on the early null return, where there
			// is no cursor.
			cursor.close();
		}
		return this.shop;
	}

	/**
	 * 地図設定
	 */
	private void setMap() {

		// Reads the field directly without querying. If the cache is empty, the camera starts on
		// the Tokyo constant, and setMarker then moves it to the shop if a local record exists.
		if (this.shop == null) {
			map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(TOKYO).zoom(mapZoom).build()));
		} else {
			// Jumps without animation for the first position. setMarker animates later.
			LatLng curr = new LatLng(shop.getLat(), shop.getLng());
			map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(curr).zoom(mapZoom).build()));

		}

		// Shows the device location layer and hides the zoom buttons.
		map.setMyLocationEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);

		// マーカーの表示を設定
		map.setInfoWindowAdapter(new CustomInfoWindowAdapter());

		// マーカーのイベント処理
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			// Returning false keeps the default marker behaviour: the camera centres on the marker
			// and its info window opens.
			@Override
			public boolean onMarkerClick(
					Marker marker) {
				return false;
			}
		}
		);

		// 現在地変更のイベント処理
		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location loc) {
			}
		}
		);
		this.setMarker();
	}

	/**
	 * マーカーを追加
	 */
	private Marker addMarker(String title, String snippet, double lat, double lng, BitmapDescriptor icon) {
		// Builds the marker from position, title and optional snippet. The icon argument is not
		// applied to the options.
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(lat, lng));
		markerOptions.title(title);
		if (snippet != null) {
			markerOptions.snippet(snippet);
		}
		return map.addMarker(markerOptions);
	}

	/** 東京の座標 */
	private static final LatLng TOKYO = new LatLng(35.681382, 139.766084);

	/**
	 * カスタムインフォウィンドウクラス
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * One inflated view is reused for every marker. Each render overwrites its badge, title
		 * and snippet.
		 */
		private final View window = getLayoutInflater().inflate(R.layout.maker_info_window, null);

		/**
		 * Returning a view here replaces the whole window frame. In that case getInfoContents,
		 * which returns null, is not used.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, window);
			return window;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		private void render(Marker marker, View view) {
			ImageView badge = (ImageView) view.findViewById(R.id.badge);
			badge.setImageResource(R.drawable.ic_launcher);
			String title = marker.getTitle();
			TextView titleUi = ((TextView) view.findViewById(R.id.title));
			if (title != null) {
				SpannableString titleText = new SpannableString(title);
				// Colours the whole title red. For a 5-character title the span covers 0 to 5.
				titleText.setSpan(new ForegroundColorSpan(Color.RED), 0, titleText.length(), 0);
				titleUi.setText(titleText);
			} else {
				titleUi.setText("");
			}
			String snippet = marker.getSnippet();
			TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
			// The snippet is shown as-is, with the address line break added in getLocalShopData.
			SpannableString snippetText = new SpannableString(snippet);

			snippetUi.setText(snippetText);
		}
	}

	private void setSetting() {
		((ToggleButton) findViewById(R.id.togPush)).setChecked(SharedData.getPush(getApplicationContext()));
		((ToggleButton) findViewById(R.id.togSound)).setChecked(SharedData.getSound(getApplicationContext()));
	}

	/**
	 * Sends the push and sound flags, as already stored by the toggle handlers, to the user
	 * setting API. On success it shows a confirmation. On any failure it calls restoreSetting.
	 */
	private void sendSetting(final ToggleButton toggleBtn) {
		// APIコール作成
		String uuid = SharedData.getUUID(getApplicationContext());
		String ua = SharedData.getUA(getApplicationContext());
		// pf and sf are "1" or "0" from the stored booleans. The uid is inserted as-is, while ua
		// is URL-encoded.
		String url = String.format(
				"http://sp.service.example/api/user/setting?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pf=%3$s&&sf=%4$s",
				uuid,
				StringUtil.url2encode(ua),
				SharedData.getPush(getApplicationContext()) == true ? "1" : "0",
				SharedData.getSound(getApplicationContext()) == true ? "1" : "0"
				);

		DeployUtil.debugLog(this, "API_URL_SETTING", url);

		// Normally already set by onCreate. The check builds a queue if it is still null.
		if (rq == null) {
			rq = Volley.newRequestQueue(this.getApplicationContext());
		}
		JsonObjectRequest jr = new JsonObjectRequest(
				url,
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The toggle is made clickable again first, on success and failure alike,
						// so it cannot stay locked.
						toggleBtn.setClickable(true);
						try {
							String statusCode = response.getString("statusCode");
							// "801" with a message shows that message. Because it is not "000", it
							// then also falls through to the restore below.
							if ("801".equals(statusCode)) {
								if (response.has("message")) {
									String message = response.getString("message");
									Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
								}
							}
							// Only "000" counts as success. A missing statusCode makes getString
							// throw, which also ends in restoreSetting.
							if (!"000".equals(statusCode)) {
								throw new Exception();
							}

							// 正常に処理を終了
							Toast.makeText(
									getApplicationContext(),
									getApplication().getString(R.string.msg_regist_complete),
									Toast.LENGTH_SHORT
									).show();

						} catch (Exception e) {
							// Rolls the toggle and its stored value back to the state before the
							// tap.
							restoreSetting(toggleBtn);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Network and HTTP errors get the same rollback as a rejected response.
						toggleBtn.setClickable(true);
						restoreSetting(toggleBtn);
					}
				}
				);

		rq.add(jr);
		// start() sets up the dispatchers again, so the request runs even if onStop has stopped
		// the queue.
		rq.start();
	}

	/**
	 * サーバーに反映されなかった設定（プッシュ・通知音）を元に戻す
	 */
	private void restoreSetting(ToggleButton toggleBtn) {
		// Flips the button back and stores the flipped value. For example, push turned on is
		// stored as true, the server fails, and the button goes off with false stored. Buttons
		// other than togPush and togSound keep their new state.
		if (toggleBtn.getId() == R.id.togPush) {
			toggleBtn.setChecked(!toggleBtn.isChecked());
			SharedData.setPush(this.getApplicationContext(), toggleBtn.isChecked());
		} else if (toggleBtn.getId() == R.id.togSound) {
			toggleBtn.setChecked(!toggleBtn.isChecked());
			SharedData.setSound(this.getApplicationContext(), toggleBtn.isChecked());
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Checks the user with the server each time the activity comes back from being stopped.
		UserCheckApi check = new UserCheckApi(this, rq, this.shopId);
		check.load();
	}

	public void result(String message) {
		// An empty message is ignored and the activity stays open.
		if (message.length() == 0) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("title", message);
		// Shop "30" returns RESULT_OK. Any other shop returns the app-home code. Both carry the
		// message as the "title" extra.
		if ("30".equals(this.shopId)) {
			setResult(RESULT_OK, intent);
		} else {
			setResult(STATUS_RESULT_APP_HOME, intent);
		}
		finish();
	}

	/**
	 * タグ情報を送信
	 * 
	 * @param title
	 */
	protected void sendAnalytics(String title) {

		// Sends nothing until the shop cache has been filled by getLocalShopData, for example
		// through setMarker or OnClickMapNavi. Earlier page views are therefore not tracked.
		if (this.shop != null) {
			Context context = this.getApplicationContext();
			String trackingId = this.shop.getTrackingId();
			if (trackingId != null && trackingId.length() != 0) {
				// The tracker is looked up by the shop's tracking id, and nothing is sent if that
				// id is null or empty.
				Tracker tracker = GoogleAnalytics.getInstance(context).getTracker(trackingId);
				// Sends an app view hit with the screen name parameter "&cd" set to the given
				// title.
				tracker.send(
						MapBuilder.createAppView().set("&cd", title).build()
						);
			}
		}
	}
}
