/*
 * Asks for a stamp code, sends it through StampAuthApi and acts on the returned status code. The
 * OK handler trims and URI-encodes the code, shows a non-cancelable progress dialog and starts the
 * request. result() hides the progress, then either opens StampGetDialogFragment with the stamp
 * image URL or shows an error toast. The isToast flag is set when that toast is shown and cleared
 * when it leaves the screen; while it is set, OK clicks are ignored.
 */
package com.sytalix.android.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.api.StampAuthApi;
import com.sytalix.android.item.ProgressDialogEx;
import com.sytalix.android.ta00030.R;

public class StampAuthDialogFragment extends DialogFragment {
    private EditText editText = null;
    private RequestQueue rq = null;
    private Button sendBtn = null;
    private ProgressDialogEx loading = null;
    private boolean isToast = false;
    private String shopId = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if(rq == null){
            rq = Volley.newRequestQueue(getActivity());
        }

        Bundle bundle = getArguments();
        // The arguments bundle must be present; its "shopId" goes to each StampAuthApi request.
        shopId = bundle.getString("shopId");

        loading = new ProgressDialogEx(getActivity());
        loading.setCancelable(false);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.stamp_auth_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editText =  (EditText) dialog.findViewById(R.id.codeText);

        sendBtn = (Button)dialog.findViewById(R.id.btn_ok);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isToast) {
                    String codeText = editText.getText().toString().trim();
                    // A blank or whitespace-only code only shows a toast and sends nothing.
                    if (TextUtils.isEmpty(codeText)) {
                        Toast.makeText(getActivity(), getString(R.string.msg_auth_code_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        loading.show();
                        StampAuthApi api = new StampAuthApi(StampAuthDialogFragment.this, rq, shopId);
                        // Uri.encode escapes characters such as spaces or "/" before the code goes
                        // into the request, so "a b" becomes "a%20b".
                        api.load(Uri.encode(codeText));
                    }
                }
            }
        });

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rq != null) {
            rq.stop();
        }
    }

    public void result(String statusCode, String stampUrl, String codeName){
        if(loading.isShowing()){
            loading.dismiss();
        }

        // Status "000" closes this dialog and hands stampUrl to a new StampGetDialogFragment under
        // the "stampUrl" key that fragment reads.
        if("000".equals(statusCode)){
            dismiss();
            Bundle bundle = new Bundle();
            bundle.putString("stampUrl", stampUrl);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            StampGetDialogFragment f = new StampGetDialogFragment();
            f.setArguments(bundle);
            f.show(fm, "getstamp");
        }else{
            String errorMsg = null;
            // "401" leaves the dialog open for another try, while "501", "601" and "701" close it
            // before the toast; any other status leaves errorMsg null.
            if("401".equals(statusCode)){
                errorMsg = getString(R.string.msg_auth_code_valid);
            }else if("501".equals(statusCode)){
                dismiss();
                errorMsg = getString(R.string.msg_auth_code_end);
            }else if("601".equals(statusCode)){
                dismiss();
                errorMsg = getString(R.string.msg_error_auth_lock);
            }else if("701".equals(statusCode)){
                dismiss();
                // codeName fills two placeholders in the format string.
                errorMsg = getString(R.string.msg_error_usage_limit, codeName, codeName);
            }

            final Toast toast = Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG);
            // トーストが閉じられたら再度送信できるようにする
            new FrameLayout(getActivity()) {
                {
                    this.addView(toast.getView());
                    toast.setView(this);
                }
                @Override
                public void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    isToast = false;
                }
            };
            // While a toast from an earlier result is still on screen, this one is not shown.
            if(!isToast){
                toast.show();
                isToast = true;
            }
        }
    }

}
