/*
 * Marks a coupon as used through the portal API and then refreshes the page. The constructor binds
 * the WebViewActivity, the shop ID and either a shared or a new Volley queue. load sends a JSON
 * GET carrying the shop ID, device UUID and coupon ID. When the response contains statusCode, the
 * listener reloads the activity's public webView so the page can show the new state; a network
 * error shows a short toast.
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
 * クーポン使用処理クラス
 *
 */
public class CouponUsedApi {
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

		@Override
		public void onResponse(JSONObject response) {
			// reload runs only after getString succeeds. A response without statusCode leaves the
			// page unchanged and only prints the JSONException.
			try {
				response.getString("statusCode");
				// 使用済み更新処理
				context.webView.reload();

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
	public CouponUsedApi(WebViewActivity context, RequestQueue requestQueue,
			String shopId) {

		this.context = context;
		this.shopId = shopId;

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
	 *
	 * @param coupon_id
	 */
	public void load(String coupon_id) {

		// クーポン使用URL作成
		String url = String.format("http://portal.example/api/coupon/used?key=YOUR_API_KEY&sid=%1$s&uid=%2$s&coupon_id=%3$s", shopId, SharedData.getUUID(context), coupon_id);
		DeployUtil.debugLog(context, "API_URL_COUPON_USED", url);

		// クーポン使用通知処理
		JsonObjectRequest jpr = new JsonObjectRequest(url, null, responseListener, errorlistener);
		// The reload happens later, in the response listener, so load returns before the page
		// changes.
		rq.add(jpr);
		rq.start();
	}

}
