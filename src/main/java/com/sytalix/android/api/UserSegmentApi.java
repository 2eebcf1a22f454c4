/*
 * Sends extra user profile fields to the registration endpoint and stores the account data the
 * server returns. The caller may pass name-value pairs through setParam before calling load, and
 * load appends them form-encoded to the base URL. On status "000" the listener copies each
 * returned field that is present into SharedData and then calls the fragment's result. Every other
 * outcome shows an error toast containing the status.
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
import com.sytalix.android.fragment.AccountDialogFragment;
import com.sytalix.android.ta00030.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSegmentApi {
	
	private AccountDialogFragment context = null;
	private RequestQueue rq = null;
	/**
	 * These pairs are never cleared, so each later load sends them again until setParam replaces
	 * them.
	 */
	private ArrayList<NameValuePair> params = null;
	private String shopId = null;
	
	public UserSegmentApi(AccountDialogFragment context, RequestQueue requestQueue, String shopId) {
		this.context = context;
		this.shopId = shopId;
		if(requestQueue == null)
			rq = Volley.newRequestQueue(context.getActivity());
		else
			rq = requestQueue;
	}
	
	/**
	 * The list is kept by reference, so entries added to it before load are still sent.
	 */
	public void setParam(ArrayList<NameValuePair> paramList) {
		params = paramList;
	}
	
	public void load() {
		String url = String.format("https://api.shopapp.example/api/user/regist?key=YOUR_API_KEY&msid=%1$s&uid=%2$s", shopId, SharedData.getUUID(context.getActivity()));
		// URLEncodedUtils escapes the values in UTF-8 and joins them with "&"; for example, pairs
		// gender=1 and info_flg=0 append "&gender=1&info_flg=0".
		if(params != null)
			url += "&" + URLEncodedUtils.format(params, "UTF-8");
		DeployUtil.debugLog(context.getActivity(), "API_URL_REGIST_SEGMENT", url);
		JsonObjectRequest jpr = new JsonObjectRequest(url, null, authListener, errorlistener);
		jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		rq.add(jpr);
		rq.start();
	}
	
    private Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {

		public void onResponse(JSONObject response) {
			// Declared outside the try so both catch blocks can report whatever status was read.
			String status = null;
			try{			
				status = response.getString("statusCode");
				if("801".equals(status)) {
					if(!response.getString("message").equals("")) {
						String message = response.getString("message");
						Toast.makeText(context.getActivity(), message, Toast.LENGTH_LONG).show();
					}
				}
				// Each field is saved only when its key is present, so a missing key keeps the
				// earlier stored value. result runs after all the saves, so the fragment reads the
				// updated data. Any status other than "000" throws into the error toast.
				if("000".equals(status)) {
					if(response.has("user_no"))
						SharedData.setUserId(context.getActivity(), response.getString("user_no"));
					if(response.has("model_change_pin"))
						SharedData.setUserPin(context.getActivity(), response.getString("model_change_pin"));
					if(response.has("name"))
						SharedData.setName(context.getActivity(), response.getString("name"));
					if(response.has("birthday"))
						SharedData.setBirthDay(context.getActivity(), response.getString("birthday"));
					if(response.has("gender"))
						SharedData.setGender(context.getActivity(), response.getString("gender"));
					if(response.has("build_flg"))
						SharedData.setBuild(context.getActivity(), response.getString("build_flg"));
					if(response.has("info_flg"))
						SharedData.setInfo(context.getActivity(), response.getString("info_flg"));
					
					context.result();
				}
				else
					throw new Exception();
			}
			catch(JSONException ex) {
				// If statusCode itself was missing, status is still null here and the toast shows
				// that.
				Toast.makeText(context.getActivity(), "エラー: " + status, Toast.LENGTH_LONG).show();
			}
			catch(Exception ex) {
				Toast.makeText(context.getActivity(), "エラー: " + status, Toast.LENGTH_LONG).show();
			}
		}
    };
	
	/**
	 * Network failures show a generic toast and print the stack trace, and nothing is stored.
	 */
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(context.getActivity(), context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
			error.printStackTrace();
		}
	};
}
