/*
 * Asks the server to reset the user's stamp card for one shop. On success, it makes
 * WebViewActivity fetch and show the stamp page again. resetStamp has no in-flight guard, so each
 * call sends its own request with Volley's default retry values. The response runs through a
 * single status check, and the generic error Toast covers every status other than "000".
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

public class StampResetApi {

	private WebViewActivity context = null;
	private RequestQueue rq = null;
	private String shopId = null;

	public StampResetApi(WebViewActivity context, RequestQueue rq, String shopId){
		this.context = context;
		this.shopId = shopId;
		if(rq == null)this.rq = Volley.newRequestQueue(this.context);
		else this.rq = rq;
	}

	public void resetStamp()
	{
		String url = String.format("http://api.example/api/stamp/stampreset?key=YOUR_API_KEY&msid=%1$s&uid=%2$s", shopId, SharedData.getUUID(context));
		DeployUtil.debugLog(this.context, "API_URL_STAMP_RESET_STAMP", url);
		JsonObjectRequest jpr = new JsonObjectRequest(url, null, responseListener, errorlistener);
		jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		rq.add(jpr);
		rq.start();
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			String statusCode = null;
			try {
				statusCode = response.getString("statusCode");
				// This reads "statusCode" again instead of using the local; the value is the same.
				if("801".equals(response.getString("statusCode"))){
					// For 801, "message" must be present; if it is absent, getString throws
					// JSONException and the case is only logged.
					if(!response.getString("message").equals("")){
						Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
					}
				}

				if("000".equals(response.getString("statusCode"))){
					//スタンプリストを再取得して再表示
					context.getStampPage();
				}else{
					// For example, status 801 with message "X" shows "X" and then "エラー: 801".
					throw new Exception();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e){
				Toast.makeText(context, "エラー: " + statusCode, Toast.LENGTH_LONG).show();
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(context, context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
			// A network failure shows a short Toast and prints the trace; the stamp page is not
			// reloaded.
			error.printStackTrace();
		}
	};
}
