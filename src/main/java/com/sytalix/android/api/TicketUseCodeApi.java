/*
 * Sends one of two stamp-ticket requests to the shop server and passes the returned status code
 * back to the owning dialog fragment. load builds a GET URL from the shop id, the device UUID read
 * from SharedData and the ticket id, then queues a JsonObjectRequest. The response listener shows
 * any server message for status 801 and then forwards the status to the fragment's result method.
 * Network failures only show a toast, and the fragment gets no callback in that case.
 */
package com.sytalix.android.api;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.common.DeployUtil;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.fragment.TicketUseCodeDialogFragment;
import com.sytalix.android.ta00030.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketUseCodeApi {
	
	private TicketUseCodeDialogFragment context = null;
	private RequestQueue rq = null;
	private String shopId = null;
	
	/**
	 * A null queue makes the constructor build its own from the fragment's activity, so the
	 * fragment must be attached at that point.
	 */
	public TicketUseCodeApi(TicketUseCodeDialogFragment context, RequestQueue requestQueue, String shopId) {
		this.context = context;
		this.shopId = shopId;
		if(requestQueue == null)
			rq = Volley.newRequestQueue(context.getActivity());
		else
			rq = requestQueue;
	}
	
	public void load(String status, String ticketId, String code) {
		String url = null;
		// Only the exact string "use" selects the use endpoint and sends code; any other value
		// goes to the delete endpoint and ignores code, and a null status throws here.
		if(status.equals("use")) {
			// Values are inserted unencoded, so ticketId and code must already be safe to place in
			// a query string.
			url = String.format("https://api.shopapp.example/api/stamp/usestamp?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&complete_id=%3$s&code=%4$s", shopId, SharedData.getUUID(context.getActivity()), ticketId, code);
			DeployUtil.debugLog(context.getActivity(), "API_URL_STAMP_TICKET_USE", url);
		}
		else {
			url = String.format("https://api.shopapp.example/api/stamp/privilegedel?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&complete_id=%3$s", shopId, SharedData.getUUID(context.getActivity()), ticketId);
			DeployUtil.debugLog(context.getActivity(), "API_URL_STAMP_TICKET_DEL", url);
		}
		// A null body makes this Volley constructor issue a GET request.
		JsonObjectRequest jpr = new JsonObjectRequest(url, null, responseListener, errorlistener);
		jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		rq.add(jpr);
		rq.start();
	}
	
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

		public void onResponse(JSONObject response) {
			String err_msg = null;
			try{			
				// Status 801 carries a user-facing message, which is shown only when it is
				// non-empty; the status is still forwarded below.
				if("801".equals(response.getString("statusCode"))) {
					if(!response.getString("message").equals("")) {
						Toast.makeText(context.getActivity(), response.getString("message"), Toast.LENGTH_LONG).show();
					}
				}
				
				// Every parsed status goes to the fragment, which decides what it means. A missing
				// statusCode or message key raises JSONException, which is only printed, so the
				// fragment then gets no callback.
				context.result(response.getString("statusCode"));
			}
			catch(JSONException ex) {
				ex.printStackTrace();
			}
			catch(Exception ex) {
				Toast.makeText(context.getActivity(), "エラー: "+err_msg, Toast.LENGTH_LONG).show();
			}
		}
    };
	
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(context.getActivity(), context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
		}
	};
}
