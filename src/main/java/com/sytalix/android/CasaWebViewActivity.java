/*
 * Displays a web page in an embedded WebView, with a loading dialog, a connectivity warning and a
 * share action. onCreate reads the URL and shop ID from the starting intent and wires a
 * WebViewClient whose page-start and page-finish callbacks show and hide one ProgressDialogEx. It
 * then loads the URL. Load errors go through checkConnected, which shows a network alert held in
 * alertNetWork when no connection is active. The back key steps through the WebView's history and
 * closes the activity only when no history is left.
 */
package com.sytalix.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.sytalix.android.common.SharedData;
import com.sytalix.android.item.ProgressDialogEx;
import com.sytalix.android.ta00030.R;

public class CasaWebViewActivity extends FragmentActivity
{
	private WebView webView;
	private boolean bWebViewError = false;
	private AlertDialog alertNetWork;
	/**
	 * Shop ID from the "shop_id" extra, used only to fill the share link. A missing extra becomes
	 * the text "null" there.
	 */
	private String shopId = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String url = intent.getStringExtra("couponland_url");
		shopId = intent.getStringExtra("shop_id");
		setContentView(R.layout.activity_webview_cp);
		
		//シェアボタンの表示
		ImageButton btn = (ImageButton) findViewById(R.id.btnHeaderShare);
		btn.setVisibility(View.VISIBLE);
		
		// One dialog instance is shared by all page loads. It is final so that the anonymous
		// client can reach it.
		final ProgressDialogEx loading = new ProgressDialogEx(this);
		
		WebViewClient webViewClient = new WebViewClient()
		{
		    // Links are loaded in this same WebView, and returning true tells the WebView that the
		    // URL has been handled here.
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		        view.loadUrl(url);
		        
		        return true;
		    }
		    @Override
		    public void onLoadResource(WebView view, String url) {
		    	super.onLoadResource(view, url);
		    }
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	super.onPageFinished(view, url);
		    	// The isShowing check keeps a finish callback from dismissing a dialog that is not
		    	// on screen, for example when no matching start callback showed it.
		    	if( loading.isShowing() )
		    		loading.dismiss();
		    }
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	super.onPageStarted(view, url, favicon);
		    	loading.show();
		    }
		    @Override
		    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
		    	checkConnected();
		    	bWebViewError = true;
		    }
		};
		webView = (WebView) findViewById(R.id.webViewCp);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new WebChromeClient());
		
		webView.getSettings().setUserAgentString(SharedData.getUA(getApplicationContext()));
		webView.getSettings().setJavaScriptEnabled(true);
		// ECLAIR_MR1 is API level 7, so devices from API 8 up get the plugin-state setting and
		// older ones get the boolean plugin switch.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		else
		{
			webView.getSettings().setPluginsEnabled(true);
		}
		webView.getSettings().setAppCacheEnabled(true);
		// App cache limit of 8 × 1024 × 1024 = 8,388,608 bytes, stored under the activity's cache
		// directory.
		webView.getSettings().setAppCacheMaxSize(8*1024*1024);
		webView.getSettings().setAppCachePath(getCacheDir().getPath());
		// Cached content is used whenever present, even if expired, and the network is contacted
		// only when nothing is cached.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.loadUrl(url);
	}
	
    /**
     * No active network yields false; otherwise the active network's own connected state decides
     * the result.
     */
    protected boolean isConnected()
    {
    	ConnectivityManager cm = (ConnectivityManager)this.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	return (ni != null) ? cm.getActiveNetworkInfo().isConnected() : false;
    }
    
    protected void checkConnected()
    {
        /*接続確認*/
		if(!isConnected())
		{
			// An alert still on screen from an earlier error is dismissed before a new one
			// replaces it, so repeated errors do not stack dialogs.
			if(alertNetWork != null && alertNetWork.isShowing())
				alertNetWork.dismiss();
			alertNetWork = new AlertDialog.Builder(this).create();
			alertNetWork.setTitle(getString(R.string.msg_network_check_title));
			alertNetWork.setMessage(getString(R.string.msg_network_check_message));
			alertNetWork.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		        	//処理なし
		        }
		    });
			alertNetWork.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch(event.getKeyCode()){
					}
					return false;
				}
			});
			alertNetWork.show();
		}
		else
		{
			//Webviewのエラーフラグ
			bWebViewError = false;
		}
    }
    
	public void OnClickHeaderShare(View v)
	{
		// The shared text is "[app name]" followed by the share message and a download link with
		// shopId in place of %1$s. The chooser lets the user pick the target app.
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
		builder.setChooserTitle(getString(R.string.app_name));
		String msg = "["+ getString(R.string.app_name) +"]"
					+ getString(R.string.msg_share)
					+String.format("http://sp.shop-app.example/app/download?sid=%1$s", shopId);
		builder.setText(msg);
		builder.setType("text/plain");
		builder.startChooser();
		
	}
	
	public void OnClickPageBack(View v)
	{
		// The View argument is ignored, which lets onKeyDown call this method with null.
		finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            	// Both branches return true and so consume the back key; the activity closes only
            	// through OnClickPageBack.
            	if(webView.canGoBack())
            	{
            		webView.goBack();
            	}
            	else
            	{
            		OnClickPageBack(null);
            	}
            	return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
