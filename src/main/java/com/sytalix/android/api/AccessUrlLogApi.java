/*
 * Reports a delivery access for one of five content kinds to the portal API. Construction stores
 * the activity, the shop ID and either a shared Volley queue or one newly built from the activity.
 * load picks an endpoint by name, fills in the device UUID and the delivery ID, logs the URL and
 * queues a JSON GET. Responses are read only for statusCode, and errors are dropped without any
 * message.
 */
package com.sytalix.android.api;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.WebViewActivity;
import com.sytalix.android.common.DeployUtil;
import com.sytalix.android.common.SharedData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * N店配信ログ送信クラス
 *
 */
public class AccessUrlLogApi {
	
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
	@SuppressWarnings("unused")
	private String shopId = null;

	/**
	 * リスナー
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		
		@Override
		public void onResponse(JSONObject response) {
			try {
				// A missing statusCode throws JSONException, which is only printed; any other
				// exception is swallowed.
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

		// A failed request shows nothing, unlike the error listeners of the other API classes.
		@Override
		public void onErrorResponse(VolleyError error) {
		}
		
	};

	/**
	 * コンストラクタ
	 * @param context
	 * @param requestQueue
	 * @param shopId
	 */
	public AccessUrlLogApi(WebViewActivity context, RequestQueue requestQueue, String shopId) {
		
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
	 * 配信ログ送信
	 * @param name
	 * @param mid 配信ＩＤ
	 */
	public void load(String name, String mid) {
		String apiurl = null;
		// name must be house, live, map, enterprise or guide, matched case-sensitively. Any other
		// value leaves apiurl null, so the format call below throws NullPointerException, and a
		// null name throws at equals. For example, load("map", "7") targets /api/access/map with
		// the device UUID and mid=7.
		if(name.equals("house")){
			apiurl = "http://portal.example/api/access/house?key=YOUR_API_KEY&uid=%1$s&mid=%2$s";
		}
		else if(name.equals("live")){
			apiurl = "http://portal.example/api/access/live?key=YOUR_API_KEY&uid=%1$s&mid=%2$s";
		}
		else if(name.equals("map")){
			apiurl = "http://portal.example/api/access/map?key=YOUR_API_KEY&uid=%1$s&mid=%2$s";
		}
		else if(name.equals("enterprise")){
			apiurl = "http://portal.example/api/access/enterprise?key=YOUR_API_KEY&uid=%1$s&mid=%2$s";
		}
		else if(name.equals("guide")){
			apiurl = "http://portal.example/api/access/guide?key=YOUR_API_KEY&uid=%1$s&mid=%2$s";
		}
		
		// URLロード
		String url = String.format(apiurl, SharedData.getUUID(context), mid);		
		DeployUtil.debugLog(context, "API_URL_URLACCESS_LOG", url);
		
		// ログ送信
		JsonObjectRequest jpr = new JsonObjectRequest(url, null, responseListener, errorlistener);
		// start stops and relaunches the queue's dispatchers, so the request is processed even on
		// a queue this class built itself.
		rq.add(jpr);
		rq.start();
	}

}
