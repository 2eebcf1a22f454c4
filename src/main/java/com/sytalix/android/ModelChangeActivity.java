/*
 * Screen with two modes chosen by the showType extra: in "change" mode the user enters an ID and
 * PIN to take over data from an old device, and otherwise the stored ID and PIN are shown
 * read-only. The OK handler validates both fields, disables itself and sends the values plus the
 * push registration ID through ModelChangeApi on the activity's Volley queue. result receives an
 * error flag and either re-enables OK for a retry or stores the entered ID and PIN and closes the
 * screen.
 */
package com.sytalix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.api.ModelChangeApi;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 機種変更Activity
 */
public class ModelChangeActivity extends UserAccount
{
	/**
	 * Intent extra key for the mode. Callers must supply this extra, because showType.equals is
	 * called without a null check. Any value other than "change" selects the read-only view.
	 */
	public static final String INTENT_SHOW_TYPE = "showType";


	
	
	private RequestQueue rq = null;
    private TextView userIdText = null;
    private TextView userIdTextshow = null;
    private TextView userPinText = null;
    private TextView userpinTextShow = null;

    private TextView titleText = null;
    private Button cancel_button = null;
    private Button create_button = null;
    private Button cancel_buttonshow = null;
    private Button okBtn = null;
    private String shopId = null;
    private String showType = null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.model_change);

        // The queue is created once per activity and shared by every ModelChangeApi request that
        // the activity sends.
        if (rq == null)
        {
        	rq = Volley.newRequestQueue(getApplicationContext());
		}
        
        //親Activityからデータ取得
        Intent args = getIntent();
        this.shopId = args.getStringExtra("shopId");
        this.showType = args.getStringExtra(INTENT_SHOW_TYPE);
        
        //View取得
        titleText = (TextView) findViewById(R.id.titleText);
        userIdText = (TextView) findViewById(R.id.userIdText);
        userIdTextshow = (TextView) findViewById(R.id.userIdTextshow);
        userPinText = (TextView) findViewById(R.id.pinText);
        userpinTextShow = (TextView) findViewById(R.id.pinTextShow);
        cancel_button = (Button) findViewById(R.id.cancel_button);
        create_button = (Button) findViewById(R.id.create_button);
        cancel_buttonshow = (Button) findViewById(R.id.cancel_buttonshow);
        
        
        // Change mode shows the editable fields and the submit/cancel pair. The other branch hides
        // them and shows read-only fields filled from SharedData, with a single close button.
        if (showType.equals("change")) {
        	titleText.setText("旧端末からのデータ引継ぎ");
            userIdText.setVisibility(View.VISIBLE);
            userIdTextshow.setVisibility(View.GONE);
            userPinText.setVisibility(View.VISIBLE);
            userpinTextShow.setVisibility(View.GONE);
            cancel_button.setVisibility(View.VISIBLE);
            create_button.setVisibility(View.VISIBLE);
            cancel_buttonshow.setVisibility(View.GONE);
		} else {
			
			titleText.setText("ID確認");
			userIdText.setVisibility(View.GONE);
            userIdTextshow.setVisibility(View.VISIBLE);
            userIdTextshow.setText(SharedData.getUserId(getApplicationContext()));
            userPinText.setVisibility(View.GONE);
            userpinTextShow.setVisibility(View.VISIBLE);
            userpinTextShow.setText(SharedData.getUserPin(getApplicationContext()));
            cancel_button.setVisibility(View.GONE);
            create_button.setVisibility(View.GONE);
            cancel_buttonshow.setVisibility(View.VISIBLE);
		}

		//Button取得
        Button cancelBtn = (Button) findViewById(R.id.cancel_button);        
        okBtn = (Button) findViewById(R.id.create_button);

        okBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
            public void onClick(View v)
            {
            	// The empty-ID check runs before the empty-PIN check, so with both fields empty
            	// only the ID message appears.
            	if(userIdText.getText().length() == 0){
            		Toast
        			.makeText(getApplicationContext()
        					, getString(R.string.msg_empty_userId)
					, Toast.LENGTH_LONG).show();
            	}else if(userPinText.getText().length() == 0){
            		Toast
        			.makeText(getApplicationContext()
        					, getString(R.string.msg_empty_userPin)
					, Toast.LENGTH_LONG).show();
            	}else{
            		//OKボタンのリトライ対策
            		okBtn.setEnabled(false);
            		//API呼び出し
            		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
    				// "uno" carries the ID text, "mcp" the PIN text and "rid" the push
    				// registration ID. Because OK was disabled just before, repeated taps cannot
    				// send duplicate requests until result re-enables the button.
    				params.add(new BasicNameValuePair("uno",userIdText.getText().toString()));
    				params.add(new BasicNameValuePair("mcp",userPinText.getText().toString()));
    				params.add(new BasicNameValuePair("rid",GCMRegistrar.getRegistrationId(getApplicationContext())));
    				// A new api object is built on each accepted tap, with the shop ID taken from
    				// the "shopId" extra.
    				ModelChangeApi api = new ModelChangeApi(ModelChangeActivity.this
    						, rq
    						, shopId);
    				api.setParam(params);
    				api.load("change");
            	}
		     }
		 });
        
        //キャンセルボタン
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
            public void onClick(View v)
            {
				finish();
		     }
		 });
        
        // Close button of the read-only mode; it finishes the activity just as cancel does.
        cancel_buttonshow.setOnClickListener(new View.OnClickListener()
        {
			@Override
            public void onClick(View v)
            {
				finish();
		     }
		 });
    }

	/**
	 * notFound has an empty body, so calling it changes nothing on this screen.
	 */
	public void notFound() {
	}

	/**
	 * An error re-enables OK so the user can correct the fields and retry. Success shows the
	 * completion toast, saves the ID and PIN, and finishes. The values are read from the fields at
	 * this point, so the fields' current text is what gets stored.
	 */
	@Override
	public void result(boolean errorFlg) {
		//リトライ可能にする
		if( errorFlg )
		{
			okBtn.setEnabled(true);
		}
		else
		{
			//終了
			Toast
    			.makeText(getApplicationContext()
    					, getString(R.string.msg_model_change_complete)
				, Toast.LENGTH_SHORT).show();
			SharedData.setUserId(getApplicationContext(), userIdText.getText().toString());
			SharedData.setUserPin(getApplicationContext(), userPinText.getText().toString());
			finish();
		}
	}
}
