/*
 * Checks the current device user with the shop server and, on success, hands an alert title to the
 * WebViewActivity. load builds a GET URL from the shop id and the device UUID and queues it.
 * authListener calls the activity's result only when statusCode is "000" and the response contains
 * alert_title.
 */
package com.sytalix.android.api;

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

public class UserCheckApi {

	private WebViewActivity context = null;
	private RequestQueue rq = null;
	private String shopId = null;
	
	/**
	 * A null queue makes the constructor create one from the activity; otherwise the caller's
	 * shared queue is reused.
	 */
	public UserCheckApi(WebViewActivity context, RequestQueue requestQueue, String shopId) {
		this.context = context;
		this.shopId = shopId;
		if(requestQueue == null)
			rq = Volley.newRequestQueue(this.context);
		else
			rq = requestQueue;
	}
	
	public void load() {
		String url = String.format("https://api.shopapp.example/api/user/check?key=YOUR_API_KEY&msid=%1$s&uid=%2$s", shopId, SharedData.getUUID(this.context));
		DeployUtil.debugLog(this.context, "API_URL_USER_CHECK", url);
		JsonObjectRequest jpr = new JsonObjectRequest(url, null, authListener, errorlistener);
		jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		rq.add(jpr);
		rq.start();
	}
	
    /**
     * Any status other than "000", or a "000" response without alert_title, ends with no callback
     * and no message. A missing statusCode key raises JSONException, which is swallowed silently.
     */
    private Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {

		public void onResponse(JSONObject response) {
			String err_msg = null;
			try{			
				if("000".equals(response.getString("statusCode"))) {
					if(response.has("alert_title")) {
						context.result(response.getString("alert_title"));
					}
				}
			}
			catch(JSONException ex) {
			}
			catch(Exception ex) {
				Toast.makeText(context, "エラー: "+err_msg, Toast.LENGTH_LONG).show();
			}
		}
    };
	
	/**
	 * Transport and HTTP failures show a short generic toast and print the stack trace; the
	 * activity's result is not called.
	 */
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(context, context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
			error.printStackTrace();
		}
	};	
}
