/*
 * Hosts the top menu page in a WebView and turns the page's custom link markers into native
 * screens. onCreate builds the top URL from the fixed shop ID and the device UUID, starts the
 * location service, shows the account dialog when SharedData reports a first segment, then
 * configures the WebView and loads the page. The WebViewClient intercepts every navigation. Links
 * with a top-menu-* marker start WebViewActivity, most with a topmenu extra naming the section,
 * and other links go to an external app. Load errors call checkConnected, which shows a network
 * alert only when no connection is active. One progress dialog, shared by the client callbacks, is
 * shown when a page starts and dismissed when it finishes.
 */
package com.sytalix.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ShareCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.api.AccessLogApi;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.fragment.AccountDialogFragment;
import com.sytalix.android.item.ProgressDialogEx;
import com.sytalix.android.ta00030.R;

/**
 * トップWebViewアクティビティクラス
 *
 */
public class TopWebViewActivity extends FragmentActivity {
	
	/**
	 * webView
	 */
	public WebView webView;

	/**
	 * 店舗ＩＤ
	 */
	private String shopId = null;

	/**
	 * ネットワークアラートダイアログ
	 */
	private AlertDialog alertNetWork;

	/**
	 * 解析ログAPI
	 */
	@SuppressWarnings("unused")
	private AccessLogApi accesslogapi = null;

	/**
	 * Volleyリクエストキュー
	 */
	private RequestQueue rq = null;
	
	/**
	 * 初回表示フラグ
	 */
	@SuppressWarnings("unused")
	private boolean oncreateFlg = false;

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The top URL formed below puts the shop ID and device UUID into the query, giving
		// sid=30&uid= followed by the UUID. OnClickTopSns reads shopId later, so it must be set
		// here first.
		super.onCreate(savedInstanceState);

		// 店舗ＩＤ
		shopId = "30";
		
		//トップURL設定
		String url = String.format("http://portal.example/sp/top-menu" + 
								"?sid=%1$s" +
								"&uid=%2$s", 
								shopId , 
								SharedData.getUUID(getApplicationContext()));
		
		// 画面設定
		setContentView(R.layout.activity_webview_top);

		// 位置情報サービスの起動
		startService(new Intent(this, LocationService.class));

		// httpクライアント準備
		if (rq == null) {
			// The queue is created only when none exists yet, and it is built from the application
			// context.
			rq = Volley.newRequestQueue(getApplicationContext());
		}
		
		//最初の一回だけアカウント登録
		if(SharedData.isFirstSegment(getApplicationContext())) {
			//初回起動時にログイン、登録
			AccountDialogFragment fragment = new AccountDialogFragment();
			
			// The dialog receives the shop ID through its arguments bundle under the key shopId.
			Bundle bundle = new Bundle();
			bundle.putString("shopId", shopId);
			fragment.setArguments(bundle);

			FragmentManager fragmentManager = getSupportFragmentManager();
			// Shown with an empty tag on every onCreate for which SharedData.isFirstSegment
			// returns true.
			fragment.show(fragmentManager, "");
		}

		//　進捗ダイアログ
		final ProgressDialogEx loading = new ProgressDialogEx(TopWebViewActivity.this);

		// WebViewClient
		WebViewClient client = new WebViewClient() {
			/*
			 * (非 Javadoc)
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Branches are tested in order with contains, so the first marker found in the URL
				// wins. Each top-menu-* match opens WebViewActivity, and every branch except this
				// shop branch adds a topmenu extra.
				if (url.contains("top-menu-shop:")) {
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					startActivity(intent);					
				}
				else if (url.contains("top-menu-menu:")){
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_menu");
					startActivity(intent);					
				}
				else if (url.contains("top-menu-stamp:")){
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_stamp");
					startActivity(intent);					
				}
				else if (url.contains("top-menu-event:")){
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					// An exact top-menu-event: opens the event list. Any longer URL holding the
					// marker opens one event, using the page_id query value; a page_id of 12 sends
					// top_event_detail and page_id 12.
					if (url.equals("top-menu-event:")) {
						intent.putExtra("topmenu", "top_event");
					} else {
						String page_id = Uri.parse(url).getQueryParameter(
								"page_id");
						intent.putExtra("topmenu", "top_event_detail");
						intent.putExtra("page_id", page_id);
					}
					startActivity(intent);					
				}
				else if (url.contains("top-menu-movie:")){
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_movie");
					startActivity(intent);					
				}
				else if (url.contains("top-menu-push:")){
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_push");
					startActivity(intent);					
				}
				else if (url.contains("top-menu-info:")){
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_info");
					startActivity(intent);					
				}
				else if (url.contains("top-menu-coupon:")) {
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					// Same split as for events: the bare marker lists coupons, and otherwise the
					// page_id query value selects a single coupon.
					if(url.equals("top-menu-coupon:")){
						intent.putExtra("topmenu", "top_coupon");
					}else {
						String page_id = Uri.parse(url).getQueryParameter("page_id");
						intent.putExtra("topmenu", "top_coupon_detail");
						intent.putExtra("page_id", page_id);
					}
					startActivity(intent);
				}
				else if (url.contains("top-menu-photo:")){
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_photo");
					startActivity(intent);					
				}
				else if (url.contains("link:")) {
					// For link: URLs the real target is the page_id query value. It is parsed as
					// its own URI and opened with ACTION_VIEW. The null component lets the system
					// choose any browsable handler.
					String urltmp =Uri.parse(url).getQueryParameter("page_id");
					Uri uritmp = Uri.parse(urltmp);
					
					Intent i = new Intent(Intent.ACTION_VIEW, uritmp);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					i.setComponent(null);
					view.getContext().startActivity(i);
				}
				else if (url.contains("top-menu-enterprise:")) {
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_enterprise");
					startActivity(intent);		
				}
				else if (url.contains("top-menu-house:")) {
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_house");
					startActivity(intent);		
				}
				else if (url.contains("top-menu-live:")) {
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_live");
					startActivity(intent);		
				}
				else if (url.contains("top-menu-map:")) {
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_map");
					startActivity(intent);		
				}
				else if (url.contains("top-menu-guid:")) {
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_guid");
					startActivity(intent);		
				}
				else if (url.contains("top-menu-tel:")){
					// 何もしない
				}
				else if (url.contains("top-menu-sns:")){
					// Opens the share chooser rather than a screen.
					OnClickTopSns();
				}
				else if (url.contains("top-menu-inquiry:")){
					Intent intent = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("topmenu", "top_inquiry");
					startActivity(intent);					
				}
				else {
					// A URL that matches no marker goes to an external app unless it contains the
					// portal host; portal URLs match no action at all.
					if(! url.contains("http://portal.example")){
						Uri uri = Uri.parse(url);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.setComponent(null);
						view.getContext().startActivity(i);
					}
				}
				// Returning true tells the WebView that the URL was handled, so no intercepted
				// link ever loads inside this WebView.
				return true;
			}

			/*
			 * (非 Javadoc)
			 * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			/*
			 * (非 Javadoc)
			 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// Dismisses only while the dialog is showing, so a finish callback with no dialog
				// up does nothing.
				if(loading.isShowing()){
					loading.dismiss();
				}
			}

			/*
			 * (非 Javadoc)
			 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Shown at every page start and hidden again in onPageFinished.
				loading.show();			    
		    }
			
			/*
			 * (非 Javadoc)
			 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// A load error leads only to the network alert, and only when the device is
				// offline.
				checkConnected();
			}

		};

		// webViewクライアント設定
		webView = (WebView) findViewById(R.id.webViewTop);
		// The client is set before loadUrl, so the first page already gets link interception and
		// the progress dialog.
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient());

		// WebViewの設定と読み込み
		webView.getSettings().setUserAgentString(SharedData.getUA(getApplicationContext()));
		webView.getSettings().setJavaScriptEnabled(true);
		// Above API level 7 (ECLAIR_MR1), plugins are switched on through setPluginState; older
		// versions use the boolean setPluginsEnabled.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		} else {
			webView.getSettings().setPluginsEnabled(true);
		}
		// The application cache lives in the app's cache directory, with a limit of 1024*1024*8 =
		// 8,388,608 bytes.
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAppCacheMaxSize(1024*1024*8); 
		webView.getSettings().setAppCachePath(getCacheDir().getPath()); 
		// LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, and fetches from the
		// network only when nothing is cached.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); 
		// A wide viewport together with overview mode fits the page to the screen width when it
		// first appears.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		
		// トップページURLロード
		webView.loadUrl(url);
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * ネットワーク接続チェック
	 * @return
	 */
	protected boolean isConnected() {
		// Returns true only when an active network exists and reports itself connected; with no
		// active network (ni null) the result is false.
		ConnectivityManager cm = (ConnectivityManager) getApplication().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return cm.getActiveNetworkInfo().isConnected();
		} else {
			return false;
		}
	}

	/**
	 * ネットワーク接続アラーﾄ
	 */
	protected void checkConnected() {
		// Only an offline state raises the alert. A previous alert that is still showing is
		// dismissed first, so the field refers to at most one visible dialog.
		if (!isConnected()) {
			if (alertNetWork != null && alertNetWork.isShowing()) {
				alertNetWork.dismiss();
			}

			alertNetWork = new AlertDialog.Builder(this).create();
			alertNetWork.setTitle(getString(R.string.msg_network_check_title));
			alertNetWork.setMessage(getString(R.string.msg_network_check_message));
			// The OK listener is empty, so the dialog's default button handling closes it.
			alertNetWork.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			// Returning false leaves every key, back included, to the dialog's default handling.
			alertNetWork.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (event.getKeyCode()) {
					}
					return false;
				}
			});
			alertNetWork.show();
		}
	}
	
	/**
	 * 共有リンクのクリック
	 */
	public void OnClickTopSns(){
		// The shared text is the app name in square brackets, then the share message, then the
		// download URL with sid set to the shop ID (sid=30), with no separators. It is sent as
		// text/plain through a chooser titled with the app name.
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
		builder.setChooserTitle(getString(R.string.app_name));

		String appName = getString(R.string.app_name);
		String shareMessage = getString(R.string.msg_share);
		final StringBuilder sb = new StringBuilder("");
		sb.append("[" + appName + "]" + shareMessage);
		sb.append(String.format("http://portal.example/app/download?sid=%1$s", shopId));

		builder.setText(sb.toString());
		builder.setType("text/plain");
		builder.startChooser();      
	}
	
	/**
	 * 戻るボタンイベント
	 * @param view
	 */
	public void OnClickPageBack(View view) {
		// Ends the activity without using the WebView's history, so back on the top page always
		// leaves it.
		finish();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// result is true for the back key, which is handled here. Other keys return whatever the
		// superclass returns.
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// 戻るボタンイベント
				OnClickPageBack(null);
				result = true;
				break;

			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}	


}
