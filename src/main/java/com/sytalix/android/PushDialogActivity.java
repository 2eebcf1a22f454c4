/*
 * Shows a received push message, either as a simple alert dialog when the contents type is "SNS"
 * or as a detail screen that the server fills in and a WebView displays. In the dialog case, both
 * buttons report the push as read through pushStatusUpdate and then finish; the detail button also
 * opens the push link. In the other case, onCreate fetches the push details with Volley and keeps
 * the layout hidden behind a progress dialog until the response arrives, and the layout's buttons
 * then call OnClickClose or OnClickConfirm. The request queue rq is created in onCreate and is
 * shared with pushStatusUpdate, so no report can be sent before onCreate has run.
 */
package com.sytalix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.common.DeployUtil;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.common.StringUtil;
import com.sytalix.android.item.ProgressDialogEx;
import com.sytalix.android.ta00030.R;

import org.json.JSONObject;

public class PushDialogActivity extends Activity {
	/**
	 * Keys for the intent extras this activity reads; INTENT_KEY_PUSH_KEY is also reused to pass
	 * the push key on to WebViewActivity.
	 */
	public static final String INTENT_KEY_PUSH_TITLE = "title";
	public static final String INTENT_KEY_PUSH_KEY = "push_key";
	public static final String INTENT_KEY_PUSH_ID = "push_id";
	public static final String INTENT_KEY_PUSH_LINK = "link";
	public static final String INTENT_KEY_PUSH_CONTENTS_TYPE = "contents_type";

	/**
	 * Starts as the intent's contents type and is overwritten by the server's value once details
	 * load; OnClickConfirm stores whichever value it holds last.
	 */
	private String contents_type = "";
	/**
	 * The push key from the intent, sent with the "read" report and forwarded to WebViewActivity.
	 */
	private String pushKey 		= "";
	private RequestQueue rq = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the branch because both the detail request and pushStatusUpdate add their
		// requests to this queue.
		rq = Volley.newRequestQueue(getApplicationContext());

		contents_type = getIntent().getStringExtra(INTENT_KEY_PUSH_CONTENTS_TYPE);
		pushKey = getIntent().getStringExtra(INTENT_KEY_PUSH_KEY);

		// Only the exact value "SNS" takes the dialog path; a missing extra (null) or any other
		// value goes to the detail screen.
		if(contents_type != "" && "SNS".equals(contents_type)){
			// キャンセル
			NotificationManager mNManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			// The notification is cancelled by the id passed in the intent, or by the app_name
			// resource id when that extra is absent.
			mNManager.cancel(getIntent().getIntExtra(INTENT_KEY_PUSH_ID, R.string.app_name));
			// ダイアログを表示
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogTheme));
			// No layout is set in this branch, so the dialog is the only thing shown.
			dialogBuilder.setTitle(getString(R.string.app_name));
			dialogBuilder.setMessage(getIntent().getStringExtra(INTENT_KEY_PUSH_TITLE));
			dialogBuilder.setPositiveButton(getString(R.string.dialog_detail), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// プッシュ状態更新
					pushStatusUpdate();

					// リンクを表示
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(INTENT_KEY_PUSH_LINK)));
					// pushStatusUpdate runs first so the read report is already queued before the
					// link opens and the activity finishes.
					startActivity(intent);
					finish();
				}
			});
			dialogBuilder.setNegativeButton(getString(R.string.dialog_close_text), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// プッシュ状態更新
					pushStatusUpdate();
					finish();
				}
			});
			dialogBuilder.show();
		} else {
			// The layout is inflated but kept invisible until the detail response arrives, so an
			// empty screen never shows under the progress dialog.
			setContentView(R.layout.activity_push_dialog);
			FrameLayout layMain = (FrameLayout)findViewById(R.id.layMain);
			layMain.setVisibility(FrameLayout.INVISIBLE);
			final ProgressDialogEx loading = new ProgressDialogEx(this);
			loading.show();

			// プッシュ情報の取得
			String url = String.format("https://app-server.example/api/push/detail?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s",
          		SharedData.getUUID(getApplicationContext()),
          		StringUtil.url2encode(SharedData.getUA(getApplicationContext())),
          		getIntent().getStringExtra(INTENT_KEY_PUSH_KEY),
          		"receive"
          		);
          	// The request asks for details with act=receive, sending the device UUID, the
          	// URL-encoded stored user agent and the push key from the intent.
          	DeployUtil.debugLog(this, "API_URL_PUSH_DETAIL", url);

    		JsonObjectRequest jpr = new JsonObjectRequest(
           		url,
           		null,
           		new Response.Listener<JSONObject>() {
               		@SuppressLint("SetJavaScriptEnabled")
					@Override
               		public void onResponse(JSONObject response) {
               			if(loading.isShowing()) {
	        				loading.dismiss();
	        			}
               			FrameLayout layMain = (FrameLayout)findViewById(R.id.layMain);
               			layMain.setVisibility(FrameLayout.VISIBLE);
                		try {
							// Any status other than "000" closes the activity without showing
							// anything.
							if (!"000".equals(response.getString("statusCode"))) {
								finish();
								return;
							}

							// The layout is inflated again here, which replaces the views found
							// earlier, so every view including layMain is looked up afresh below.
							setContentView(R.layout.activity_push_dialog);
							contents_type = response.getString("contents_type");

							TextView txtShopName = (TextView)findViewById(R.id.txtShopName);
							txtShopName.setText(response.getString("shop_name"));
							TextView txtSendDate = (TextView)findViewById(R.id.txtSendDate);
							txtSendDate.setText(response.getString("send_date"));
							layMain = (FrameLayout)findViewById(R.id.layMain);
							layMain.setVisibility(FrameLayout.VISIBLE);

							WebView webView = (WebView)findViewById(R.id.webView);
							webView.setWebViewClient(new WebViewClient() {
	            				@Override
	               				public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            					if (url.contains("navistart://")) {
										  Uri uri = Uri.parse(url);
										  String lat = uri.getQueryParameter("lat");
										  String lng = uri.getQueryParameter("lng");
										  String name = uri.getQueryParameter("name");

									      Intent intent = new Intent();
									      intent.setAction(Intent.ACTION_VIEW);
									      intent.setClassName("com.google.android.apps.maps",
									            "com.google.android.maps.driveabout.app.NavigationActivity");
									      Uri uri2 = Uri.parse("google.navigation:///?ll=" + lat +","+ lng + "&q=" + Uri.encode(name));
									      intent.setData(uri2);
									      startActivity(intent);
	            					} else if (url.contains("inquiryevent:")) {
	                      				Uri uri = Uri.parse(url);
	                              		String event_id = uri.getQueryParameter("eid");
	                              		// An inquiryevent link reloads this same WebView with the
	                              		// inquiry edit page, passing the eid through with
	                              		// schedule_flg=1 and empty tel and address.
	                              		view.loadUrl(String.format(
                           							"http://app-server.example/sp/inquiry/edit?sid=%1$s&uid=%2$s&eid=%3$s&schedule_flg=1&tel=%4$s&address=%5$s",
                           							"30",
                           							SharedData.getUUID(getApplicationContext()),
                           							event_id,
                           							"",
                           							""
                           							));
	            					}else{
	            						// All other links stay inside the WebView instead of going
	            						// to an outside browser.
	            						view.loadUrl(url);
	            					}
	            					// True is returned on every branch, so the WebView never loads
	            					// a link by itself.
	            					return true;
	            				}
	            			});
	            			webView.getSettings().setJavaScriptEnabled(true);
	            			webView.getSettings().setPluginsEnabled(true);
	            			webView.getSettings().setSaveFormData(true);
	            			// The stored user agent is set before loading, so pages see the same
	            			// value the API requests send.
	            			webView.getSettings().setUserAgentString(SharedData.getUA(getApplicationContext()));
	            			webView.loadUrl(StringUtil.null2string(response.getString("link")));
						} catch (Exception e) {

						}
               		}
           		},
           		new Response.ErrorListener() {
           			@Override
               		public void onErrorResponse(VolleyError error) {
           				// On a network error only the progress dialog goes away; the layout stays
           				// invisible and the activity stays open.
           				if(loading.isShowing()) {
	        				loading.dismiss();
	        			}
               		}
           		}
        	);
        	jpr.setRetryPolicy(new DefaultRetryPolicy(
        		DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
			);
        	rq.add(jpr);
			rq.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Closes without sending the read report; it only cancels the notification and clears the
	 * stored push key.
	 */
	public void OnClickClose(View view){
		NotificationManager mNManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNManager.cancel(getIntent().getIntExtra(INTENT_KEY_PUSH_ID, R.string.app_name));

		// プッシュキーを消す
		SharedData.setPushKey(getApplicationContext(), null);

		// 終了
		finish();
	}

	/**
	 * Reports the push as read, stores the current contents type as the event type, then hands the
	 * push key to WebViewActivity.
	 */
	public void OnClickConfirm(View view){
		// キャンセル
		NotificationManager mNManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		mNManager.cancel(getIntent().getIntExtra(INTENT_KEY_PUSH_ID, R.string.app_name));

		// プッシュ状態更新
		pushStatusUpdate();

		// プッシュタイプを移す
		SharedData.setEventType(this, contents_type);

		Intent openIntent = new Intent(getApplicationContext(), WebViewActivity.class);
		openIntent.putExtra(INTENT_KEY_PUSH_KEY, pushKey);
		// REORDER_TO_FRONT brings an existing WebViewActivity forward instead of stacking a second
		// copy.
		openIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(openIntent);
		finish();
	}

	/**
	 * Sends an act=read report for pushKey. The user agent comes from a new WebView's default
	 * settings rather than from SharedData, and both the response and any error are ignored.
	 */
	private void pushStatusUpdate() {
		// プッシュ状態更新
     	String url = String.format("http://app-server.example/api/push?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s",
     		SharedData.getUUID(getApplicationContext()),
     		StringUtil.url2encode((new WebView(getApplicationContext())).getSettings().getUserAgentString()),
     		pushKey,
     		"read"
     		);
     	DeployUtil.debugLog(this, "API_URL_PUSH", url);

     	// プッシュキーを消す
     	SharedData.setPushKey(getApplicationContext(), null);

     	// プッシュ開封
     	JsonObjectRequest jpr = new JsonObjectRequest(
     		url,
     		null,
     		new Response.Listener<JSONObject>() {
         		@Override
         		public void onResponse(JSONObject response) {
         		}
     		},
     		new Response.ErrorListener() {
         		@Override
         		public void onErrorResponse(VolleyError error) {
         		}
     		}
     	);
     	rq.add(jpr);
		rq.start();
	}
}
