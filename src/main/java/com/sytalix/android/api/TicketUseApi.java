/*
 * Sends one of two actions for a completed stamp ticket chosen in TicketUseDialogFragment. Mode
 * "use" redeems the ticket; any other mode deletes the privilege. On status "000" the fragment's
 * result() is called. There is no in-flight guard, so a repeated call sends a second request. The
 * fragment's activity supplies the Context, so these calls need the fragment to be attached.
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
import com.sytalix.android.fragment.TicketUseDialogFragment;
import com.sytalix.android.ta00030.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketUseApi {

	private TicketUseDialogFragment context = null;
	private RequestQueue rq = null;
	private String shopId = null;

	public TicketUseApi(TicketUseDialogFragment context, RequestQueue rq, String shopId){
		this.context = context;
		this.shopId = shopId;
		if(rq == null)this.rq = Volley.newRequestQueue(context.getActivity());
		else this.rq = rq;
	}

	/**
	 * id is the complete_id of the ticket. It is inserted into the query without encoding.
	 */
	public void load(String mode, String id)
	{
		String url = null;
		//利用している場合
		if(mode.equals("use")){
			url = String.format("https://api.example/api/stamp/usestamp?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&complete_id=%3$s", shopId, SharedData.getUUID(this.context.getActivity()), id);
			DeployUtil.debugLog(this.context.getActivity(), "API_URL_STAMP_TICKET_USE", url);
		}else{
			url = String.format("https://api.example/api/stamp/privilegedel?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&complete_id=%3$s", shopId, SharedData.getUUID(this.context.getActivity()), id);
			DeployUtil.debugLog(this.context.getActivity(), "API_URL_STAMP_TICKET_DEL", url);
		}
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
				if("801".equals(response.getString("statusCode"))){
					// For 801, "message" must be present; if it is absent, JSONException means the
					// case is only logged, with no Toast.
					if(!response.getString("message").equals("")){
						Toast.makeText(context.getActivity(), response.getString("message"), Toast.LENGTH_LONG).show();
					}
				}

				// result() is the only success signal the fragment gets; failures only show
				// Toasts.
				if("000".equals(response.getString("statusCode"))){
					context.result();
				}else{
					// Any status other than "000", including 801, falls to the generic Toast. For
					// example, 801 with message "X" shows "X" and then "エラー: 801".
					throw new Exception();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e){
				Toast.makeText(context.getActivity(), "エラー: " + statusCode, Toast.LENGTH_LONG).show();
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// A network failure shows a short Toast only; result() is not called.
			Toast.makeText(context.getActivity(), context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
		}
	};
}
