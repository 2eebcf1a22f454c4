/*
 * Launch screen that makes sure a device UUID is in place, registers the device with the server,
 * and then moves on to WebViewActivity. onCreate prepares the UUID through LocalFileUtil, checks
 * GCM and calls registUID. registUID sends the UUID, the GCM registration id and the user agent,
 * and authListener stores the returned profile fields in SharedData before opening
 * WebViewActivity. promCheck opens a deep link at most once, tracked by a preference flag, and
 * falls back to registUID whenever it does not open one. splashHandler opens WebViewActivity
 * directly.
 */
package com.sytalix.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.common.GC;
import com.sytalix.android.common.LocalFileUtil;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.common.StringUtil;
import com.sytalix.android.ta00030.R;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	private RequestQueue rq = null;
	/**
	 * Any status other than "000" ends in a toast showing the status code, and the app stays on
	 * the splash screen.
	 */
	private Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
        	// Read before any other field so both catch blocks can show it; it stays null if the
        	// response has no statusCode.
        	String statusCode = null;
            try {
            	statusCode = response.getString("statusCode");

            	// For "801" a non-empty server message is shown first, and the check below still
            	// treats the response as a failure.
            	if ("801".equals(response.getString("statusCode"))) {
                	if(!response.getString("message").equals("")){
                		Toast.makeText(getApplicationContext(),response.getString("message"), Toast.LENGTH_LONG).show();
                	}
                }

            	if (!"000".equals(response.getString("statusCode"))) {
                	throw new Exception();
                }

            	// The started count goes up by one for each successful registration.
            	SharedData.setStarted(getApplicationContext(), SharedData.getStarted(getApplicationContext()) + 1);
            	SharedData.setUserId(getApplicationContext(),response.getString("user_no"));
            	SharedData.setUserPin(getApplicationContext(),response.getString("model_change_pin"));
				SharedData.setName(getApplicationContext(),response.getString("name"));
				SharedData.setBirthDay(getApplicationContext(),response.getString("birthday"));
				SharedData.setGender(getApplicationContext(),response.getString("gender"));
				SharedData.setBuild(getApplicationContext(),response.getString("build_flg"));
				SharedData.setInfo(getApplicationContext(),response.getString("info_flg"));

				// When no GCM id exists yet, registration is started here; the request just
				// handled was already sent with the empty id.
				String deviceToken = GCMRegistrar.getRegistrationId(SplashActivity.this);
				if("".equals(deviceToken)) {
					 GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
				}

				// Intentの生成
                Intent intent = new Intent(getApplication(), WebViewActivity.class);
                startActivity(intent);
            	finish();
            } catch (JSONException json_e) {
            	// A missing field in the response lands here, after any earlier fields have
            	// already been saved.
            	Toast.makeText(getApplicationContext(), "エラー: "+statusCode, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            	Toast.makeText(getApplicationContext(), "エラー: "+statusCode, Toast.LENGTH_LONG).show();
            }
        }
    };

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        	Toast.makeText(getApplicationContext(), getString(R.string.msg_volley_error), Toast.LENGTH_LONG).show();
        	// Only a toast and a stack trace are produced, so the user stays on the splash screen.
        	error.printStackTrace();
        }
    };

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		LocalFileUtil fileUtil = new LocalFileUtil("30");

		// Runs before registUID so that fileOutput or fileInput, whichever applies, has finished
		// before the UUID is read for the request.
		if (!fileUtil.isExistLocalFile()){
			fileUtil.fileOutput(getApplicationContext());

		}else if("".equals(SharedData.getUUID(getApplicationContext()))){
			fileUtil.fileInput(getApplicationContext());
		}

		//ユーザーエージェントの取得
    	SharedData.getUA(getApplicationContext());

		// These checks run before registUID reads the registration id.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		registUID();
	}

	private void registUID(){
		String registrationId = GCMRegistrar.getRegistrationId(getApplicationContext());
		Log.d("SplashActivity",GCMRegistrar.getRegistrationId(getApplicationContext()));
		// A new queue is made on each call, replacing any queue promCheck created.
		rq = Volley.newRequestQueue(getApplicationContext());

		String url = String.format("https://app-server.example/api/user/regist?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&rid=%3$s&ua=%4$s",
				"30",
				SharedData.getUUID(getApplicationContext()),
				registrationId,
				StringUtil.url2encode(SharedData.getUA(getApplicationContext())));

		JsonObjectRequest jpr = new JsonObjectRequest(url, null, authListener, errorlistener);
		jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		 rq.add(jpr);
		 rq.start();
	}

	/**
	 * Opens dp_url only when the status is "000", the couponlandapp flag is unset and a dp_url is
	 * present; every other case, including a network error, calls registUID instead.
	 */
	private void promCheck(){
		if(rq == null)
			rq = Volley.newRequestQueue(getApplicationContext());

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				String.format("http://app-server.example/couponland.php?sid=%1$s","30"), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
	                		if ("000".equals(response.getString("statusCode"))) {

							} else {
								throw new Exception();
							}

	                		// Once the flag is set, every later call goes straight to registUID.
	                		if(PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).getBoolean("couponlandapp",false)){
	                			throw new Exception();
	                		}

							String dpUrl = response.getString("dp_url");
							if(dpUrl == null){
								throw new Exception();
							}

							Uri uri = Uri.parse(dpUrl);
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(i);

							// The flag is written with commit, so it is saved before the method
							// returns; registUID is not called on this path.
							PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).edit().putBoolean("couponlandapp",true).commit();
						} catch (Exception e) {
							registUID();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						registUID();
					}
				}
		);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		rq.add(jsonObjectRequest);
		rq.start();
	}

	/**
	 * Constructs a GC, then opens WebViewActivity and finishes without any server registration.
	 */
	class splashHandler implements Runnable {
	    @Override
	    public void run() {
		    new GC();
            Intent intent = new Intent(getApplication(), WebViewActivity.class);
            startActivity(intent);
    	    finish();
	    }
	}
}
