/*
 * Keeps the app's small persistent settings and user profile values in one private
 * SharedPreferences file named by PREFERENCES_KEY, through paired static setters and getters. Each
 * setter opens the file from the given Context and writes one key with commit(), so the value is
 * on disk when the call returns. Each getter reads the same key back with a fixed default: strings
 * give "", counts give 0, and the push, message, sound and first-segment flags give true, so an
 * unset or cleared file reads as all enabled. getUA is the only getter that computes a value: on
 * first use it builds a user agent string and caches it through setUA. clear wipes every key at
 * once, including that cached user agent.
 */
package com.sytalix.android.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sytalix.android.ta00030.R;

import java.util.Locale;

/**
 * Holds no instance state; every method fetches the preferences again from its Context, so any
 * Context of the app reaches the same stored values.
 */
public class SharedData {
	/**
	 * Name of the single preferences file that every method below reads and writes; renaming it
	 * would make all values saved earlier unreachable.
	 */
	public static final String PREFERENCES_KEY = "SharedData";
	/**
	 * The constants below are the keys inside that file; each one is used by exactly one setter
	 * and getter pair.
	 */
	public static final String PREFERENCES_KEY_STARTED = "started";
	public static final String PREFERENCES_KEY_UUID = "uuid";
	public static final String PREFERENCES_KEY_PUSH = "push";
	public static final String PREFERENCES_KEY_MESSAGE = "message";
	public static final String PREFERENCES_KEY_SOUND = "sound";
	public static final String PREFERENCES_KEY_PUSH_KEY = "push_key";
	public static final String PREFERENCES_KEY_EVENT_TYPE = "event_type";
	public static final String PREFERENCES_KEY_EVENT_ID = "event_id";
	public static final String PREFERENCES_KEY_CLICK_COUNT = "click_count";
	public static final String PREFERENCES_KEY_UA = "ua";
	public static final String PREFERENCES_KEY_RID = "registrationId";
	/**
	 * Lives in the same file as the other keys despite lacking the PREFERENCES_KEY_ prefix.
	 */
	public static final String IS_FIRST_SEGMENT = "first_segment";
	public static final String PREFERENCES_KEY_GENDER = "gender";
	public static final String PREFERENCES_KEY_BUILD = "build";
	public static final String PREFERENCES_KEY_INFO = "info";
	public static final String PREFERENCES_KEY_PRO_COUNT = "profile_count";
	public static final String PREFERENCES_KEY_BIRTH_DATE = "birth_date";
	public static final String PREFERENCES_KEY_NAME = "name";
	public static final String PREFERENCES_KEY_TEL = "tel";
	public static final String PREFERENCES_KEY_MAIL = "mail";
	public static final String PREFERENCES_KEY_ADDRESS = "address";
	public static final String PREFERENCES_KEY_LINK = "link";
	public static final String PREFERENCES_KEY_USER_ID = "user_id";
	/**
	 * The key behind setUserPin and getUserPin, so its stored name differs from the method names.
	 */
	public static final String PREFERENCES_KEY_MODEL_CHANGE_PIN = "model_change_pin";
	
	/**
	 * commit() writes synchronously and blocks the calling thread until the file is saved; its
	 * boolean result is dropped here.
	 */
	public static void setStarted(Context context, int started) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putInt(PREFERENCES_KEY_STARTED, started).commit();
	}
	/**
	 * Returns 0 when the value was never set or after clear.
	 */
	public static int getStarted(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getInt(PREFERENCES_KEY_STARTED, 0);
	}
	
	/**
	 * Per SharedPreferences rules, putString with null removes the key, after which getUUID
	 * returns "".
	 */
	public static void setUUID(Context context, String uuid) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_UUID, uuid).commit();
	}
	public static String getUUID(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_UUID, "");
	}

	public static void setPush(Context context, boolean push) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putBoolean(PREFERENCES_KEY_PUSH, push).commit();
	}
	/**
	 * Defaults to true, so push counts as on until setPush(context, false) is stored.
	 */
	public static boolean getPush(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getBoolean(PREFERENCES_KEY_PUSH, true);
	}

	public static void setMessage(Context context, boolean message) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putBoolean(PREFERENCES_KEY_MESSAGE, message).commit();
	}
	/**
	 * Same true default as getPush: an unset value reads as enabled.
	 */
	public static boolean getMessage(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getBoolean(PREFERENCES_KEY_MESSAGE, true);
	}

	public static void setSound(Context context, boolean sound) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putBoolean(PREFERENCES_KEY_SOUND, sound).commit();
	}
	/**
	 * Same true default: sound reads as enabled until explicitly turned off.
	 */
	public static boolean getSound(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getBoolean(PREFERENCES_KEY_SOUND, true);
	}

	/**
	 * Stores whatever string is given; nothing here checks its form.
	 */
	public static void setPushKey(Context context, String push_key) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_PUSH_KEY, push_key).commit();
	}
	public static String getPushKey(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_PUSH_KEY, "");
	}
	
	/**
	 * The event type and the event id are two independent keys; writing one leaves the other
	 * unchanged.
	 */
	public static void setEventType(Context context, String event_type) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_EVENT_TYPE, event_type).commit();
	}
	public static String getEventType(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_EVENT_TYPE, "");
	}

	public static void setEventId(Context context, String event_id) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_EVENT_ID, event_id).commit();
	}
	public static String getEventId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_EVENT_ID, "");
	}
	
	/**
	 * Stores the given value as is; counting up has to be done by the caller, by reading
	 * getClickCount and writing back a new value.
	 */
	public static void setClickCount(Context context, int count) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putInt(PREFERENCES_KEY_CLICK_COUNT, count).commit();
	}
	/**
	 * Returns 0 when unset, so a caller that adds one per click starts from 1.
	 */
	public static int getClickCount(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getInt(PREFERENCES_KEY_CLICK_COUNT, 0);
	}

	/**
	 * Removes every key in the file and returns commit()'s result. Afterwards the flags read true
	 * again, counts read 0, strings read "", and getUA builds a new user agent on its next call.
	 */
	public static boolean clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.edit().clear().commit();
	}
	
	/**
	 * Suppresses the API level warning for WebSettings.getDefaultUserAgent, which the SDK check
	 * below limits to API 17 and later.
	 */
	@SuppressLint("NewApi")
	public static String getUA(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		// A cached user agent from an earlier call or from setUA is returned as is.
		String ua = pref.getString(PREFERENCES_KEY_UA, "");
		
		// Building runs only when the stored value is empty.
		if (ua == "") {
			// API 17 and later read the default user agent straight from WebSettings; older
			// versions take it from a newly created WebView's settings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Log.d("userAgent17:", WebSettings.getDefaultUserAgent(context));
				// android 4.2(17)
				ua = WebSettings.getDefaultUserAgent(context);
			} else {
				// android ～4.1(16)
				Log.d("userAgent16:", new WebView(context).getSettings().getUserAgentString());
				ua = (new WebView(context).getSettings().getUserAgentString());				
			}
			// Appends app and device details after a space. For example, with ua_keyword "kw",
			// version "1.0", model "ModelX", release "9" and locale ja_JP the suffix is " kw/1.0
			// (ModelX; 9; Android; ja_JP)".
			ua += " " + context.getString(R.string.ua_keyword) + "/" + context.getString(R.string.version) + " " + "(" + android.os.Build.MODEL + "; " + Build.VERSION.RELEASE + "; Android; " + Locale.getDefault() + ")";
			// Caching means the model, release and locale are fixed at first build; a later locale
			// change shows up only after clear or setUA.
			setUA(context, ua);
		}
		return ua;
	}
	/**
	 * Replaces the value that getUA returns from then on.
	 */
	public static void setUA(Context context, String ua) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_UA, ua).commit();
	}
	
	public static void setRegistrationId(Context context, String registrationId) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_RID, registrationId).commit();
	}
	public static String getRegistrationId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_RID, "");
	}

	/**
	 * The parameter named message is the first-segment flag being stored.
	 */
	public static void setFirstSegment(Context context, boolean message) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putBoolean(IS_FIRST_SEGMENT, message).commit();
	}
	/**
	 * Defaults to true, so before any setFirstSegment call this reads as being in the first
	 * segment.
	 */
	public static boolean isFirstSegment(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getBoolean(IS_FIRST_SEGMENT, true);
	}
	
	
	/**
	 * Gender is kept as a free string; no values are enforced here.
	 */
	public static void setGender(Context context, String gender) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_GENDER, gender).commit();
	}
	public static String getGender(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_GENDER, "");
	}

	/**
	 * The build value is stored as a plain string and read back by getBuild with "" as default.
	 */
	public static void setBuild(Context context, String build) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_BUILD, build).commit();
	}
	public static String getBuild(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_BUILD, "");
	}

	/**
	 * Info is a free string; its profile count is kept separately under profile_count.
	 */
	public static void setInfo(Context context, String info) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_INFO, info).commit();
	}
	public static void setProfileCount(Context context, int count) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putInt(PREFERENCES_KEY_PRO_COUNT, count).commit();
	}
	public static String getInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_INFO, "");
	}
	/**
	 * Returns 0 when no profile count was stored.
	 */
	public static int getProfileCount(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getInt(PREFERENCES_KEY_PRO_COUNT, 0);
	}

	/**
	 * Stored under the birth_date key as the caller formatted it; no date parsing happens here.
	 */
	public static void setBirthDay(Context context, String birthday) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_BIRTH_DATE, birthday).commit();
	}
	public static String getBirthDay(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_BIRTH_DATE, "");
	}


	/**
	 * Name, tel, mail, address and user id below each follow the same pattern: a plain string
	 * write, read back with "" when absent.
	 */
	public static void setName(Context context, String name) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_NAME, name).commit();
	}
	public static String getName(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_NAME, "");
	}

	public static void setTel(Context context, String tel) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_TEL, tel).commit();
	}
	public static String getTel(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_TEL, "");
	}

	public static void setMail(Context context, String mail) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_MAIL, mail).commit();
	}
	public static String getMail(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_MAIL, "");
	}

	public static void setAddress(Context context, String address) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_ADDRESS, address).commit();
	}
	public static String getAddress(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_ADDRESS, "");
	}

	/**
	 * The user id is stored as a string, not a number.
	 */
	public static void setUserId(Context context, String userId) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_USER_ID, userId).commit();
	}
	public static String getUserId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_USER_ID, "");
	}


	/**
	 * Stored as plain text under model_change_pin, with the same commit() write as every other
	 * setter.
	 */
	public static void setUserPin(Context context, String userPin) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		pref.edit().putString(PREFERENCES_KEY_MODEL_CHANGE_PIN, userPin).commit();
	}
	/**
	 * Returns "" when no pin was ever stored or after clear.
	 */
	public static String getUserPin(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		return pref.getString(PREFERENCES_KEY_MODEL_CHANGE_PIN, "");
	}
	
}
