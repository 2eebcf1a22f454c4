/*
 * Sends a stamp code entered in StampAuthDialogFragment to the server, then passes the status, the
 * stamp image URL and the name back to the fragment through result. No retry policy is set here,
 * so the request uses Volley's default policy. There is no in-flight guard, so each call to load
 * sends a request. The fragment's activity provides the Context for the queue, SharedData and
 * Toasts, so the fragment must be attached while these run.
 */
package com.sytalix.android.api;

import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.common.DeployUtil;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.fragment.StampAuthDialogFragment;
import com.sytalix.android.ta00030.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StampAuthApi {

	private StampAuthDialogFragment context = null;
	private RequestQueue rq = null;
	private String shopId = null;

	public StampAuthApi(StampAuthDialogFragment context, RequestQueue rq, String shopId){
		this.context = context;
		this.shopId = shopId;
		if(rq == null)this.rq = Volley.newRequestQueue(context.getActivity());
		else this.rq = rq;
	}

	public void load(String code)
	{
		// The code is inserted into the query as it is, without encoding.
		String url = String.format("http://api.example/api/stamp/codestamp?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&code=%3$s", shopId, SharedData.getUUID(this.context.getActivity()), code);
		DeployUtil.debugLog(this.context.getActivity(), "API_URL_STAMP_AUTH_CODE", url);
		JsonObjectRequest jpr = new JsonObjectRequest(url, null, responseListener, errorlistener);
		rq.add(jpr);
		rq.start();
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			String statusCode = null;
			try {
				statusCode = response.getString("statusCode");
				// URL and name default to empty strings when the keys are absent; only
				// "statusCode" is required.
				String url ="" ;
				String codeName ="" ;

				if(response.has("stamp_url")) url = response.getString("stamp_url");
				if(response.has("name")) codeName = response.getString("name");
				// result receives every status, including non-success ones, so the fragment
				// decides what each code means.
				context.result(statusCode, url, codeName);
			} catch (JSONException e) {
				// A missing "statusCode" ends here: the trace is printed and result is not called.
				e.printStackTrace();
			}catch (Exception e){
				Toast.makeText(context.getActivity(), "エラー: " + statusCode, Toast.LENGTH_LONG).show();
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(context.getActivity(), context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
		}
	};
}
