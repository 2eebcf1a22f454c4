/*
 * Sends an access-log request for a named screen to the portal API over Volley. The constructor
 * stores the activity, the shop ID and a request queue, and creates a new queue from the activity
 * when null is passed. load builds the URL from the shop ID, device UUID and name, logs it through
 * DeployUtil and queues a JSON GET. The response listener only reads statusCode, while a failed
 * request shows a short error toast on the activity.
 */
package com.sytalix.android.api;

import android.widget.Toast;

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
 * 解析ログ送信クラス
 *
 */
public class AccessLogApi {
	/**
	 * コンテキスト
	 */
	private WebViewActivity context = null;
	/**
	 * ＨＴＴＰクライアント
	 */
	private RequestQueue rq = null;
	/**
	 * 店舗ＩＤ
	 */
	private String shopId = null;

	/**
	 * リスナー
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

		// A missing statusCode throws JSONException, which is only printed; any other exception is
		// swallowed.
		@Override
		public void onResponse(JSONObject response) {
			try {
				response.getString("statusCode");

			} catch (JSONException e) {
				e.printStackTrace();

			} catch (Exception e) {
			}
		}

	};

    /**
     * エラーリスナー
     */
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(context, context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT)
					.show();
		}

	};

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param requestQueue
	 * @param shopId
	 */
	public AccessLogApi(WebViewActivity context, RequestQueue requestQueue, String shopId) {

		this.context = context;
		this.shopId = shopId;

		// With a null queue this instance builds its own from the activity; otherwise it shares
		// the caller's queue.
		if (requestQueue == null) {
			rq = Volley.newRequestQueue(this.context);
		} else {
			rq = requestQueue;
		}
	}

	/**
	 * 送信前処理
	 * @param name
	 */
	public void load(String name) {

		// 解析ログURL作成
		String url = String.format("http://portal.example/api/access?key=YOUR_API_KEY&sid=%1$s&uid=%2$s&name=%3$s", shopId, 
									SharedData.getUUID(context), name);
		DeployUtil.debugLog(context, "API_URL_ACCESS_LOG", url);

		// ログ送信
		JsonObjectRequest jpr = new JsonObjectRequest(url, null, responseListener, errorlistener);
		// A null request body makes Volley send a GET. start stops any running dispatchers and
		// launches new ones, so a queue this class created itself also begins processing.
		rq.add(jpr);
		rq.start();

	}

}
