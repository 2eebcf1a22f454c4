/*
 * Fetches the footer NEW flags for push and event content and passes them to the WebViewActivity.
 * load builds a URL from the device UUID and sends one JSON GET at a time, guarded by isLoading,
 * which both listeners reset. On status 801 the response listener toasts the server message when
 * one is present. It then reads push_new_flg and event_new_flg and hands them to the activity's
 * setters.
 */
package com.sytalix.android.api;

import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.WebViewActivity;
import com.sytalix.android.common.DeployUtil;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * フッター情報更新処理クラス
 *
 */
public class FooterNewApi {
	
	/**
	 * コンテキスト
	 */
	private WebViewActivity context = null;
	
	/**
	 * webview
	 */
	private WebView webview = null;
	
	/**
	 * ＨＴＴＰクライアント
	 */
	private RequestQueue rq = null;
	
	/**
	 * 連続コール防止フラグ
	 */
	private boolean isLoading = false;

	/**
	 * リスナー
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		
		@Override
		public void onResponse(JSONObject response) {
			String statuscode = null;			
			// The flag is cleared first, so a later load can send again even if parsing below
			// fails.
			isLoading = false;
			
			try {
				statuscode = response.getString("statusCode");
				
				// エラー
				if ("801".equals(statuscode)) {
					if (response.has("message")) {
						Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
					}
				}
				
				//フラグ取得
				String pushflg = response.getString("push_new_flg");
				String eventflg = response.getString("event_new_flg");
				
				//NEWフラグ変更
				context.setPushFooterNew(pushflg);
				context.setEventFooterNew(eventflg);

			} catch (JSONException e) {
				// JSONException is only printed. The general catch after it toasts the status code
				// read so far, which is still null if the failure came before statusCode was read.
				e.printStackTrace();
			} catch (Exception e) {
				// 予期せぬエラー
				Toast.makeText(context, "エラー: " + statuscode, Toast.LENGTH_LONG).show();
			}			
		}
		
	};
	
	/**
	 * エラーリスナー
	 */
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Clearing the flag on error as well keeps a failed request from blocking every later
			// load.
			isLoading = false;
			Toast.makeText(context, context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
		}
		
	};

	/**
	 * コンストラクタ
	 * @param context
	 * @param requestQueue
	 * @param webview
	 */
	public FooterNewApi(WebViewActivity context, RequestQueue requestQueue, WebView webview) {
		
		this.context = context;		
		this.webview = webview;
		
		// With a null queue a new one is built from the activity; otherwise the caller's queue is
		// shared.
		if (requestQueue == null) {
			rq = Volley.newRequestQueue(this.context);
		} else {
			rq = requestQueue;
		}
	}

	/**
	 * 送信前処理
	 */
	public void load() {

		// フッター情報URL作成
		String url = String.format("http://portal.example/api/access/newfooter?key=YOUR_API_KEY&uid=%1$s", SharedData.getUUID(context));		
		// The URL is built and logged on every call, even when the guard below skips sending.
		DeployUtil.debugLog(context, "API_URL_NEW_FOOTER", url);
		
		//連続コール防止
		if(! isLoading){
			isLoading = true;
			
			// フッター情報取得
			JsonObjectRequest jpr = new JsonObjectRequest(url, null, responseListener, errorlistener);
			jpr.setRetryPolicy(
			   new DefaultRetryPolicy(
			    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,	// リトライ回数
			    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT // =1
			));
			
			// start stops and relaunches the queue's dispatchers, so the request is processed even
			// on a queue this class built itself.
			rq.add(jpr);
			rq.start();
		}		
	}

}
