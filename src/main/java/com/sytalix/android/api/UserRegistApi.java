/*
 * Registers this device with the shop server and counts successful registrations. load sends the
 * shop id, the device UUID, the GCM registration id and the URL-encoded user agent in a GET
 * request. On status "000" the listener increments the started counter kept in SharedData. Any
 * other status ends in an error toast, which follows the server's own message when the status is
 * 801.
 */
package com.sytalix.android.api;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.common.DeployUtil;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.common.StringUtil;
import com.sytalix.android.ta00030.R;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistApi {
	
	private Context context = null;
	private RequestQueue rq = null;
	private String shopId = null;
	
	/**
	 * Only a Context is needed here, so any activity or application context can drive the request.
	 */
	public UserRegistApi(Context context, RequestQueue requestQueue, String shopId) {
		this.context = context;
		this.shopId = shopId;
		if(requestQueue == null)
			rq = Volley.newRequestQueue(this.context);
		else
			rq = requestQueue;
	}
	
	public void load() {
		// Of the four values, only the user agent passes through StringUtil.url2encode; the others
		// are inserted as they are.
		String url = String.format("https://api.shopapp.example/api/user/regist?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&rid=%3$s&ua=%4$s", shopId, SharedData.getUUID(context), GCMRegistrar.getRegistrationId(context), StringUtil.url2encode(SharedData.getUA(context)));
		DeployUtil.debugLog(context, "API_URL_SHOP_DETAIL", url);
		JsonObjectRequest jpr = new JsonObjectRequest(url, null, authListener, errorlistener);
		jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		rq.add(jpr);
		rq.start();
	}
	
    private Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {

		public void onResponse(JSONObject response) {
			String err_msg = null;
			try{			
				if("801".equals(response.getString("statusCode"))) {
					if(!response.getString("message").equals("")) {
						Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
					}
				}
				// On success the stored counter is read and written back plus one, so a value of 2
				// becomes 3. Any other status, 801 included, throws a plain Exception into the
				// catch below, so an 801 shows both the server message and the generic error
				// toast.
				if("000".equals(response.getString("statusCode")))
					SharedData.setStarted(context, SharedData.getStarted(context)+1);
				else
					throw new Exception();
			}
			catch(JSONException ex) {
			}
			catch(Exception ex) {
				Toast.makeText(context, "エラー: "+err_msg, Toast.LENGTH_LONG).show();
			}
		}
    };
	
	/**
	 * Network failures leave the started counter unchanged and only show a toast and a stack
	 * trace.
	 */
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(context, context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
			error.printStackTrace();
		}
	};
}
