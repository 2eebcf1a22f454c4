/*
 * Shows a dialog with the app's version, package, device and locale details, the stored
 * identifiers and the default display's metrics. Show calls VersionName for the version text,
 * builds one multi-line string, places it in an inflated layout's text view and hands that view to
 * an AlertDialog. Neither method keeps state between calls.
 */
package com.sytalix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;
import com.google.android.gcm.GCMRegistrar;

import java.util.Locale;

public class AboutBox
{
  /**
   * Asks the package manager about this app's own package. If the lookup throws
   * NameNotFoundException, the placeholder "Unknown" set beforehand is returned instead.
   */
  static String VersionName(Context context)
  {
    String versionName = "Unknown";
    try
    {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionName = pi.versionName;
    }
    catch (PackageManager.NameNotFoundException e) {}
    return versionName;
  }
  
  @SuppressWarnings({ "deprecation", "unchecked" })
  public static void Show(Activity callingActivity)
  {
	  WindowManager wm = callingActivity.getWindowManager();
	  Display disp = wm.getDefaultDisplay();
	  // getMetrics fills this object in place, so it must be created before that call and read
	  // only after it.
	  DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	  disp.getMetrics(mDisplayMetrics);
	  
	  // Each value sits on its own "label:value" line; for a 480-pixel-wide screen the line reads
	  // "widthPixels:480". Values come both from the metrics object and from the display's own
	  // getters.
	  SpannableString s = new SpannableString(
		"Version " + 
		VersionName(callingActivity) + 
		"\n" +
		callingActivity.getPackageName() +
		" (" +
		Build.MODEL +
		"; " +
		Build.VERSION.RELEASE +
		"; Android; " +
		Locale.getDefault() +
		")\n\n"+
		"sid:30\n"+
		"uuid:"+SharedData.getUUID(callingActivity)+"\n" + 
		"rid:"+GCMRegistrar.getRegistrationId(callingActivity) + 
		"\n\n" + 
		"widthPixels:"+String.valueOf(mDisplayMetrics.widthPixels)+"\n"+
		"heightPixels:"+String.valueOf(mDisplayMetrics.heightPixels)+"\n"+
		"xdpi:"+String.valueOf(mDisplayMetrics.xdpi)+"\n"+
		"ydpi:"+String.valueOf(mDisplayMetrics.ydpi)+"\n"+
		"density:"+String.valueOf(mDisplayMetrics.density)+"\n"+
		"scaledDensity:"+String.valueOf(mDisplayMetrics.scaledDensity)+"\n"+
		"width:"+String.valueOf(disp.getWidth())+"\n"+
		"height:"+String.valueOf(disp.getHeight())+"\n"+
		"orientation:"+String.valueOf(disp.getOrientation())+"\n"+
		"refreshRate:"+String.valueOf(disp.getRefreshRate())+"\n"+
		"pixelFormat:"+String.valueOf(disp.getPixelFormat())+"\n"+
		"rotation:"+String.valueOf(disp.getRotation())
			);
	  View about = null;
	  TextView tv = null;
	  // If inflating the layout fails, a TextView created in code serves as both the dialog
	  // content and the text target, so tv is set before setText runs.
	  try
	  {
	    LayoutInflater factory = callingActivity.getLayoutInflater();
	    about = factory.inflate(R.layout.aboutbox, (ViewGroup)callingActivity.findViewById(R.id.aboutView));
	    tv = (TextView)about.findViewById(R.id.aboutText);
	  }
	  catch (InflateException ex)
	  {
	    tv = new TextView(callingActivity);
	    about = tv;
	  }
	  tv.setText(s);
	  // The OK button has no listener, so pressing it only dismisses the dialog.
	  // setCancelable(true) also lets the back key close it.
	  new AlertDialog.Builder(callingActivity)
	  .setTitle(callingActivity.getString(R.string.app_name))
	  .setCancelable(true)
	  .setIcon(R.drawable.ic_launcher)
	  .setPositiveButton("OK", null)
	  .setView(about).show();
  }
}
