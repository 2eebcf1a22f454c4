/*
 * Final step of ticket use: collects a code from the user and sends it, with the ticket id, status
 * and shop id, through TicketUseCodeApi on a Volley queue the fragment creates for itself. The
 * reply is handled in result. A non-cancelable ProgressDialogEx stays up from the send until
 * result runs. On success the dialog closes, shows a toast for "delete" and asks the hosting
 * WebViewActivity to reload the ticket page. The isToast flag blocks new sends while the error
 * toast is on screen.
 */
package com.sytalix.android.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.WebViewActivity;
import com.sytalix.android.api.TicketUseCodeApi;
import com.sytalix.android.item.ProgressDialogEx;
import com.sytalix.android.ta00030.R;

public class TicketUseCodeDialogFragment extends DialogFragment {

	private EditText editText = null;
	private RequestQueue rq = null;
	private String ticketId = null;
	private String status = null;
	private Button sendBtn = null;
	private String shopId = null;
	private LinearLayout linearlayout = null;
	private TextView text_use1 = null;
	private boolean isToast = false;

	private ProgressDialogEx loading = null;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if(rq == null){
			rq = Volley.newRequestQueue(getActivity());
		}

		Bundle args = getArguments();
		ticketId = args.getString("tid");
		status = args.getString("ticket_status");
		shopId = args.getString("shopId");

		loading = new ProgressDialogEx(getActivity());
		loading.setCancelable(false);

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.stamp_use_code_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


		editText = (EditText)dialog.findViewById(R.id.codeText);
		sendBtn = (Button)dialog.findViewById(R.id.btn_ok);
		sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the error toast from result is visible, this click does nothing. The code
				// is trimmed and passed through Uri.encode, so "a b " is sent as "a%20b".
				if(isToast == false){
					String codeText = editText.getText().toString().trim();
					loading.show();
					TicketUseCodeApi api = new TicketUseCodeApi(TicketUseCodeDialogFragment.this,rq,shopId);
					api.load(status, ticketId, Uri.encode(codeText));
				}
			}
		});

		dialog.findViewById(R.id.btn_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		return dialog;
	}


	/**
	 * Only "000" and "301" are handled; any other code just hides the loading dialog and leaves
	 * this dialog open for another try.
	 */
	public void result(String resultCode) {

		if (loading.isShowing()) {
			loading.dismiss();
		}

		if("000".equals(resultCode)) {
			dismiss();
			if(status.equals("delete")){
				Toast.makeText(getActivity(), "削除しました。", Toast.LENGTH_LONG).show();
			}
			// The host activity must be a WebViewActivity, or this cast throws ClassCastException.
			WebViewActivity callingActivity = (WebViewActivity)getActivity();
			callingActivity.getTicketPage();
		} else if("301".equals(resultCode)){
			String errorMsg = getString(R.string.msg_auth_code_valid);

			// トーストが消えたときにフラグを戻すため、ビューを包む
			final Toast toast = Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG);
			// The initializer moves the toast's view inside this frame, so the frame's detach when
			// the toast disappears clears isToast.
			new FrameLayout(getActivity()) {
				{
			        addView(toast.getView());
			        toast.setView(this);
			    }

			    @Override
			    public void onDetachedFromWindow() {
			        super.onDetachedFromWindow();
			        isToast = false;
			    }
			};
			if (isToast == false) {
			    toast.show();
			    isToast = true;
			}
		}

	}

}
