/*
 * Downloads one shop's details and replaces that shop's row in the local M_SHOP table through the
 * DataProvider content provider. The flow runs load → responseListener → delete → insert. After
 * that, setMarker is called on the activity when no map marker was passed in. The isLoading flag
 * keeps a second load from sending while one request is in flight, and either listener clears it.
 */
package com.sytalix.android.api;

import android.content.ContentResolver;
import android.content.ContentValues;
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
import com.sytalix.android.common.StringUtil;
import com.sytalix.android.db.DataProvider;
import com.sytalix.android.ta00030.R;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopApi {

	private WebViewActivity context = null;
	private RequestQueue rq = null;
	/**
	 * Null means the activity has no marker for this shop yet, so a successful response asks the
	 * activity to create one.
	 */
	private Marker marker = null;
	/**
	 * Cleared by both listeners, so a failed request does not block later calls to load.
	 */
	private boolean isLoading = false;
	private String shopId = null;

	public ShopApi(WebViewActivity context, RequestQueue rq, Marker marker, String shopId){
		this.context = context;
		this.marker = marker;
		this.shopId = shopId;
		if(rq == null)this.rq = Volley.newRequestQueue(this.context);
		else this.rq = rq;
	}

	public void load()
	{
		// The user agent is URL-encoded; shopId and the UUID are inserted as they are.
		String url = String.format("http://api.example/api/shop/detail?key=YOUR_API_KEY&sid=%1$s&uid=%2$s&ua=%3$s", shopId, SharedData.getUUID(this.context), StringUtil.url2encode(SharedData.getUA(this.context)));
		DeployUtil.debugLog(this.context, "API_URL_SHOP_DETAIL", url);

		if(!isLoading){
			isLoading = true;
			JsonObjectRequest jpr = new JsonObjectRequest(url, null, responseListener, errorlistener);
			jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			rq.add(jpr);
			rq.start();
		}
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			isLoading = false;
			String statusCode = null;
			try {
				statusCode = response.getString("statusCode");
				// The 801 message is only shown; because 801 is not "000", the else branch then
				// raises the generic "エラー: 801" Toast as well.
				if("801".equals(statusCode)){
					if(response.has("message")){
						Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
					}
				}

				if("000".equals(statusCode)){
					ContentResolver cr = context.getContentResolver();
			    	// The row is deleted by id first, so the insert below leaves one row per shop
			    	// instead of adding a duplicate.
			    	String whereString = "id = " + StringUtil.singlequote(shopId);
			    	cr.delete(DataProvider.URI_M_SHOP, whereString, null);

					cr = context.getContentResolver();
			    	ContentValues values = new ContentValues();
			    	// Every key except tracking_id is required. A missing one throws JSONException
			    	// after the delete, so no new row is inserted and the error is only printed.
			    	values.put("id", response.getString("id"));
			    	values.put("name", response.getString("name"));
			    	values.put("description",   response.getString("description"));
			    	values.put("address1",   response.getString("address1"));
			    	values.put("address2", response.getString("address2"));
			    	values.put("lat", response.getString("lat"));
			    	values.put("lng", response.getString("lng"));
			    	values.put("app_version",  response.getString("app_version"));
			    	values.put("download_url",  response.getString("download_url"));
			    	values.put("reserve_url",  response.getString("reserve_url"));
			    	// tracking_id is optional; when it is absent, the column is left out of the
			    	// insert.
			    	if(response.has("tracking_id")){
			    		values.put("tracking_id", response.getString("tracking_id"));
			    	}
			    	cr.insert(DataProvider.URI_M_SHOP, values);

					if(marker == null) context.setMarker();
				}else{
					throw new Exception();
				}
			} catch (JSONException e) {
				// JSON errors are only logged, with no Toast, unlike the non-"000" path below.
				e.printStackTrace();
			}catch (Exception e){
				Toast.makeText(context, "エラー: " + statusCode, Toast.LENGTH_LONG).show();
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			isLoading = false;
			Toast.makeText(context, context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
		}
	};
}
