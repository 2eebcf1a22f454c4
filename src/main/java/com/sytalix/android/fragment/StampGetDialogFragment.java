/*
 * Shows a stamp image loaded from the "stampUrl" argument, with a progress bar until the load
 * ends. onCreateDialog builds a Volley queue and ImageLoader and requests the URL.
 * getImageListener supplies the callbacks that place the bitmap in the ImageView and hide the bar.
 * Closing the dialog also asks the hosting WebViewActivity to load its stamp page.
 */
package com.sytalix.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.WebViewActivity;
import com.sytalix.android.common.BitmapCache;
import com.sytalix.android.ta00030.R;

public class StampGetDialogFragment extends DialogFragment {

    private RequestQueue rq = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        final String stampUrl = bundle.getString("stampUrl");

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.stamp_get_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // A new request queue and bitmap cache are created each time the dialog is built; the
        // queue stops when the dialog is destroyed.
        rq = Volley.newRequestQueue(getActivity());
        ImageLoader il = new ImageLoader(rq, new BitmapCache());

        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
        ImageView stamp =  (ImageView) dialog.findViewById(R.id.stampImg);

        // With errorImageResId 0, a failed load leaves the ImageView unchanged and only hides the
        // progress bar.
        ImageLoader.ImageListener listener = getImageListener(stamp, progressBar, 0);
        il.get(stampUrl, listener);

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The host activity must be a WebViewActivity, or this cast throws
                // ClassCastException.
                WebViewActivity callingActivity = (WebViewActivity) getActivity();
                callingActivity.getStampPage();
            }
        });

        return dialog;
    }

    /**
     * The listener only touches the given views; a null progressBar is allowed and simply skipped.
     */
    public ImageLoader.ImageListener getImageListener(final ImageView view, final ProgressBar progressBar, final int errorImageResId) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
                if(progressBar != null){
                    progressBar.setVisibility(View.GONE);
                }
            }
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can call onResponse with a null bitmap before the image
                // arrives, so that call is skipped and the bar stays up until a bitmap or an error
                // comes.
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                    if(progressBar != null){
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue created in onCreateDialog so the image request is not processed after
        // the fragment is gone.
        if (rq != null) {
            rq.stop();
        }
    }

}
