/*
 * Receives GCM events for the app. On registration it saves the registration id and sends a user
 * registration request. On a message it drops pushes that lack a push_id, that arrive while the
 * push setting is off, or that repeat the saved push key. An accepted push wakes the screen, saves
 * its key, optionally opens PushDialogActivity and posts a status-bar notification. It then
 * reports receipt with an HTTP GET through a static Volley queue shared across calls.
 */
package com.sytalix.android.ta00030;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.PushDialogActivity;
import com.sytalix.android.api.UserRegistApi;
import com.sytalix.android.common.DeployUtil;
import com.sytalix.android.common.SharedData;
import com.sytalix.android.common.StringUtil;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;

/**
 * GCMプッシュ
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * These extra names are read from the GCM intent and reused for the intent sent to
	 * PushDialogActivity.
	 */
	public static final String PUSH_PARAM_TITLE = "title";
	public static final String PUSH_PARAM_PUSH_ID = "push_id";
	public static final String PUSH_PARAM_PUSH_KEY = "push_key";
	public static final String PUSH_PARAM_CONTENTS_TYPE = "contents_type";
	public static final String PUSH_PARAM_SNS_LINK = "link";

	/**
	 * Created on first use in onMessage and replaced on every onRegistered call.
	 */
	private static RequestQueue rq = null;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected String[] getSenderIds(Context context) {
		String senderId = "YOUR_GCM_SENDER_ID";
	    if (senderId == null) {
	    	throw new IllegalStateException("senderId is not set in the SharedPreferences");
	    } else {
	    	return new String[] {senderId};
	    }
	}

	// GCM登録時の処理
	@Override
	public void onRegistered(Context context, String registrationId) {
		//pref にGCMIDを記録
		SharedData.setRegistrationId(context, registrationId);
		//サーバーにユーザー登録
		rq = Volley.newRequestQueue(getApplicationContext());
		UserRegistApi api = new UserRegistApi(getApplicationContext(),rq,"30");
		api.load();

	}

	// GCM登録解除時の処理
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		sendMessage("C2DM Unregistered");
	}

	// GCM登録時のエラー発生時処理
	@Override
	public void onError(Context context, String errorId) {
		sendMessage("error:" + errorId);
	}

	// プッシュ受信時の処理
	@Override
	protected void onMessage(Context context, Intent intent) {
		// A push_id is required, and it must be a decimal integer string, since Integer.valueOf
		// below throws NumberFormatException for a value like "abc".
		if (intent.getStringExtra(PUSH_PARAM_PUSH_ID) == null) {
			return;
		}

		//設定のプッシュ・バイブ・音などのオプション対応
		// プッシュ通知がON
		if (SharedData.getPush(context)) {
			String title = intent.getStringExtra(PUSH_PARAM_TITLE);
			int push_id = Integer.valueOf(intent.getStringExtra(PUSH_PARAM_PUSH_ID));
			String push_key = intent.getStringExtra(PUSH_PARAM_PUSH_KEY);
			String contents_type = StringUtil.null2string(intent.getStringExtra(PUSH_PARAM_CONTENTS_TYPE));
			String link = intent.getStringExtra(PUSH_PARAM_SNS_LINK);
			//２度以上同じキーでプッシュをされないように制御
			if (!SharedData.getPushKey(context).equals(push_key)) {

				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the push
				// arrives, and ON_AFTER_RELEASE keeps it lit for a while after the release at the
				// end.
				PowerManager.WakeLock wakelock = pm.newWakeLock(
						(PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE),
								getPackageName());
				wakelock.acquire();

				// 重複チェック用にプッシュキーを更新
				SharedData.setPushKey(context, push_key);

				// ダイアログ表示用インテント
				Intent bootIntent = new Intent();
				bootIntent.setClassName(getPackageName(),
						PushDialogActivity.class.getName());
				bootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// push_id goes out as an int, though it arrived as a string, so the receiver must
				// read it with getIntExtra.
				bootIntent.putExtra(PUSH_PARAM_PUSH_ID, push_id);
				bootIntent.putExtra(PUSH_PARAM_PUSH_KEY, push_key);
				bootIntent.putExtra(PUSH_PARAM_CONTENTS_TYPE, contents_type);

				// Only SNS pushes forward the title and link; other types reach the activity with
				// the id, key and type alone.
				if(contents_type.equals("SNS")) {
					bootIntent.putExtra(PUSH_PARAM_TITLE, title);
					bootIntent.putExtra(PUSH_PARAM_SNS_LINK,link);
					bootIntent.putExtra(PUSH_PARAM_CONTENTS_TYPE, contents_type);
				}

				//設定のメッセージオプション対応
				if (SharedData.getMessage(context)) {
					// The dialog depends on the message setting, but the notification below is
					// posted either way.
					startActivity(bootIntent);//ダイアログで表示
				}

				// ステータスバーへ通知
				Notification notification = new Notification(
						R.drawable.ic_notification, title, System.currentTimeMillis());

				// Using push_id as the request code keeps pending intents for different pushes
				// apart; with flags 0, an existing one for the same push_id is returned with its
				// earlier extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, push_id, bootIntent, 0);
				// ステータスバーから選択された場合に呼び出されるインテントを設定
				notification.setLatestEventInfo(this, getString(R.string.app_name), title,pendingIntent);
				notification.defaults |= Notification.DEFAULT_VIBRATE; // VIBRATE
				notification.defaults |= Notification.DEFAULT_LIGHTS; // LIGHTS

				notification.ledOnMS = 3000;
				notification.ledOffMS = 1000;

				// Plain assignment, so FLAG_SHOW_LIGHTS is the only flag set.
				notification.flags = Notification.FLAG_SHOW_LIGHTS;
				// number starts at 0 on this new Notification, so it becomes 1.
				notification.number += 1;

				//設定の音オプション対応
				if (SharedData.getSound(context)) {
					notification.defaults |= Notification.DEFAULT_SOUND; // sound
				}

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// A later push with the same push_id replaces this notification instead of adding
				// another.
				notificationManager.notify(push_id, notification);

				//プッシュ受信通知
				String url = String.format(
						"http://push.example/api/push?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s",
						SharedData.getUUID(getApplicationContext()),
						StringUtil.url2encode(SharedData.getUA(getApplicationContext())),
						SharedData.getPushKey(getApplicationContext()),
						"receive");
				// The receipt report carries the UUID, the URL-encoded user agent, the push key
				// read back from SharedData and act=receive.
				DeployUtil.debugLog(this, "API_URL_PUSH", url);
				if (rq == null) {
					rq = Volley.newRequestQueue(getApplicationContext());
				}
				// A null body makes this a GET. The response and any error are both ignored, so a
				// failed report has no effect on the notification.
				rq.add(new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}));
				rq.start();

				//ウェイクロックを解放
				wakelock.release();
			}

		}

	}

	private void sendMessage(String message) {
	}

}
