/*
 * Runs as a started service that sends each GPS fix to a web API. onCreate obtains the
 * LocationManager, onStartCommand registers this object for GPS updates, and onLocationChanged
 * turns each fix into a GET request on a lazily created Volley queue. onDestroy unregisters the
 * listener and stops the queue, so both are released together with the service.
 */
package com.sytalix.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.common.DeployUtil;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.common.StringUtil;

import org.json.JSONObject;

public class LocationService extends Service implements LocationListener{
	private LocationManager lm;
	private RequestQueue rq = null;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service can only be started.
		return null;
	}
	
	@Override
	public void onCreate() {
		lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Updates are requested with a minimum interval of 10,000 ms and a minimum distance of
		// 1000 m. If no LocationManager was obtained, nothing is registered, but the service still
		// stays sticky.
		if(lm != null)
			//位置情報の更新を定期的に行う
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 1000f, this);
		//終了しても自動再起動する
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if(lm != null)
			lm.removeUpdates(this);
		if(rq != null)
			rq.stop();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// The user agent is URL-encoded because it can contain spaces and other reserved
		// characters. Coordinates are plain decimal text; for example, latitude 35.5 becomes
		// "35.5".
		String url = String.format("https://sp.shop-app.example/api/geo?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&lat=%3$s&lng=%4$s"
				,SharedData.getUUID(getApplicationContext())
				,StringUtil.url2encode(SharedData.getUA(getApplicationContext()))
				,String.valueOf(location.getLatitude())
				,String.valueOf(location.getLongitude()));
		DeployUtil.debugLog(this, "API_URL_GEO", url);
		// The queue is created on the first fix and reused for later ones. onDestroy stops it only
		// if it was created.
		if(rq == null)
			rq = Volley.newRequestQueue(getApplicationContext());
    	rq.add(new JsonObjectRequest(
        		url,
                null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                        	// A statusCode of "801" with a non-empty message shows that message as
                        	// a long toast. Any status other than "000" is thrown and swallowed by
                        	// the catch, as are missing fields, so nothing else happens in either
                        	// case.
                        	if("801".equals(response.getString("statusCode")))
                        	{
                        		if(!response.getString("message").equals(""))
                        		{
                        			Toast
	                        			.makeText(getApplicationContext()
	                        			, response.getString("message")
	                        			, Toast.LENGTH_LONG)
	                        			.show();
	                        	}
                        	}
                        	if(!"000".equals(response.getString("statusCode")))
                        	{
                        		throw new Exception();
                        	}
                        }catch (Exception ex){
						};
                    }

                }, new Response.ErrorListener()
                    {
                        // Network and HTTP failures are ignored; the next fix simply sends a new
                        // request.
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                        }
                    }// エラー発生時に呼び出されるリスナー
        ));
    	rq.start();
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
}
