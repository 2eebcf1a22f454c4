/*
 * Registers or changes a user's account on the server for one shop, and copies the profile fields
 * it gets back into SharedData. The caller builds the object with a UserAccount screen and an
 * optional queue. It may then call setParam to add extra query pairs, and after that calls load
 * with "update" or "change". Volley later calls authListener on the main thread. The listener
 * stores the returned fields and reports the outcome through context.result(boolean). Pairs given
 * to setParam stay in the field and are appended on every later load.
 */
package com.sytalix.android.api;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.UserAccount;
import com.sytalix.android.common.DeployUtil;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelChangeApi {

	/**
	 * Serves as the Android Context for Toasts and SharedData, and as the receiver of
	 * result(boolean) once a response is handled.
	 */
	private UserAccount context = null;
	private RequestQueue rq = null;
	private ArrayList<NameValuePair> params = null;
	private String shopId = null;

	public ModelChangeApi(UserAccount context, RequestQueue rq, String shopId){
		this.context = context;
		this.shopId = shopId;
		// A null queue makes this object create its own queue through Volley; otherwise the
		// caller's queue is shared.
		if(rq == null)this.rq = Volley.newRequestQueue(context);
		else this.rq = rq;
	}

	public ModelChangeApi(Class<com.sytalix.android.UserAccount> userAccount,
							RequestQueue rq, String shopId) {
		//フィールドは初期化しない
	}

	/**
	 * The list is stored as given, so later changes the caller makes to it show up in the next
	 * load.
	 */
	public void setParam(ArrayList<NameValuePair> params){
		this.params = params;
	}

	public void load(String mode)
	{
		String url = null;
		// The mode picks the endpoint; both endpoints carry the same shop id (msid) and device
		// UUID (uid).
		if(mode.equals("update")){
			url = String.format("https://api.example/api/user/regist?key=YOUR_API_KEY&msid=%1$s&uid=%2$s", shopId, SharedData.getUUID(this.context));
		}else if(mode.equals("change")){
			url = String.format("https://api.example/api/user/change?key=YOUR_API_KEY&msid=%1$s&uid=%2$s", shopId, SharedData.getUUID(this.context));
		}
		if(params != null)
		{
			// URLEncodedUtils.format joins the pairs with "&" and form-encodes them in UTF-8. For
			// example, [("a","1"),("b","x y")] becomes "&a=1&b=x+y".
			url += "&" + URLEncodedUtils.format(params, "UTF-8");
		}
		DeployUtil.debugLog(this.context, "API_URL_REGIST_SEGMENT", url);
		JsonObjectRequest jpr = new JsonObjectRequest(url, null, authListener, errorlistener);
		jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		rq.add(jpr);
		// start makes sure the dispatchers are running when the queue was just created in the
		// constructor.
		rq.start();
	}

	private Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// This flag is passed to result: true after status 801 or 201, false after 000.
			boolean errorFlg = false;
			String statusCode = "";
			try {
				statusCode = response.getString("statusCode");

				if("801".equals(statusCode)){
					errorFlg = true;
					// When status is 801 and "message" is absent, getString throws JSONException,
					// which ends in the error Toast and result(true).
					if(!response.getString("message").equals("")){
						Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
					}
				}else if("201".equals(statusCode)){
					errorFlg = true;
					Toast.makeText(context, "データが見つかりません", Toast.LENGTH_LONG).show();
				}else if("000".equals(statusCode)){

					// Each field is optional; a missing key leaves the value already stored in
					// SharedData unchanged.
					if(response.has("user_no")){
						SharedData.setUserId(context, response.getString("user_no"));
					}
					if(response.has("model_change_pin")){
						SharedData.setUserPin(context, response.getString("model_change_pin"));
					}
					if(response.has("name")){
						SharedData.setName(context, response.getString("name"));
					}
					if(response.has("birthday")){
						SharedData.setBirthDay(context, response.getString("birthday"));
					}
					if(response.has("gender")){
						SharedData.setGender(context, response.getString("gender"));
					}
					if(response.has("build_flg")){
						SharedData.setBuild(context, response.getString("build_flg"));
					}
					if(response.has("info_flg")){
						SharedData.setInfo(context, response.getString("info_flg"));
					}
				}else{
					// Any other status jumps to the generic handler, so result(true) is reported
					// and the stored data is not touched.
					throw new Exception();
				}
				context.result(errorFlg);
			} catch (JSONException e) {
				// If "statusCode" itself was missing, statusCode is still "", so the Toast reads
				// "エラー: " with nothing after it.
				Toast.makeText(context, "エラー: " + statusCode, Toast.LENGTH_LONG).show();
				context.result(true);
			}catch (Exception e){
				Toast.makeText(context, "エラー: " + statusCode, Toast.LENGTH_LONG).show();
				context.result(true);
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Transport failures only show a Toast and print the trace; context.result is not
			// called on this path.
			Toast.makeText(context, context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
			error.printStackTrace();
		}
	};
}
