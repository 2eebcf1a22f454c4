/*
 * Fetches the detail of one push notification and sends act=read with the request. It then opens
 * the notification's link either outside the app or in the activity's WebView. load builds the
 * request, and the isLoading flag lets only one request per instance be in flight; both listeners
 * clear the flag when the request ends. The response decides the path by contents_type: an
 * external ACTION_VIEW intent, or setPushDetail followed by webview.loadUrl.
 */
package com.sytalix.android.api;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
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
import com.sytalix.android.ta00030.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDetailApi {

	private WebViewActivity context = null;
	private RequestQueue rq = null;
	private WebView webview = null;
	/**
	 * load sets this flag and either listener clears it; calls made while it is true are dropped,
	 * not queued.
	 */
	private boolean isLoading = false;

	public PushDetailApi(WebViewActivity context, RequestQueue rq, WebView webview){
		this.context = context;
		this.webview = webview;
		if(rq == null)this.rq = Volley.newRequestQueue(this.context);
		else this.rq = rq;
	}

	public void load(String pushKey)
	{
		// Only the user agent is URL-encoded; pushKey is inserted as it is.
		String url = String.format("https://api.example/api/push/detail?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s",
									SharedData.getUUID(this.context), StringUtil.url2encode(SharedData.getUA(this.context)), pushKey, "read");
		DeployUtil.debugLog(this.context, "API_URL_PUSH_DETAIL", url);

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
				// For status 801 the server message is shown, but handling goes on: contents_type
				// and link are still read and opened.
				if("801".equals(statusCode)){
					if(response.has("message")){
						Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
					}
				}

				// Both keys are required; if either is missing, the JSONException is caught and
				// "エラー: " plus the status is shown.
				String type = response.getString("contents_type");
				String link = response.getString("link");
				//type3と4は外部リンクを起動
				if(type.equals("3") || type.equals("4")){
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					// NEW_TASK is needed because the activity is started from the application
					// context rather than from an Activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(i);
				}else{
					//その他の場合は内部WEBVIEW画面へ遷移
					context.setPushDetail();
					webview.loadUrl(StringUtil.null2string(link));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(context, "エラー: " + statusCode, Toast.LENGTH_LONG).show();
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
