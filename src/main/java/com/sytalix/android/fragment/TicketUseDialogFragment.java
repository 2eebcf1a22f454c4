/*
 * Second step of the ticket flow, choosing its action by the "ticket_status" argument. For "use"
 * it shows the check_text notice, and its button hands the shop id, ticket id and "use" to
 * TicketUseCodeDialogFragment. For any other status it shows the delete texts, and its button
 * calls TicketUseApi directly. result is the completion handler for that request: it closes the
 * dialog, shows a toast for "delete" and reloads the ticket page in the hosting WebViewActivity.
 */
package com.sytalix.android.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.WebViewActivity;
import com.sytalix.android.api.TicketUseApi;
import com.sytalix.android.ta00030.R;

public class TicketUseDialogFragment extends  DialogFragment{

	private RequestQueue rq = null;
	private String ticketId = null;
	private String status = null;
	private Button ticketBtn = null;
	private String shopId = null;
	private LinearLayout linearlayout = null;
	private TextView text_use1 = null;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The queue is kept in the fragment and is used only by the non-"use" branch of the
		// button.
		if(rq == null){
			rq = Volley.newRequestQueue(getActivity());
		}

		Bundle args = getArguments();
		ticketId = args.getString("tid");
		status = args.getString("ticket_status");
		shopId = args.getString("shopId");

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.ticket_use_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		ticketBtn = (Button)dialog.findViewById(R.id.btn_ticket);
		linearlayout = (LinearLayout)dialog.findViewById(R.id.check_text);

		// A null status throws NullPointerException here; "delete" or any other value takes the
		// else branch.
		if(status.equals("use")) {
			linearlayout.setVisibility(View.VISIBLE);
			ticketBtn.setText(R.string.msg_btn_ticket_use);

		} else {
			linearlayout.setVisibility(View.GONE);
			// text_use1 is looked up only in this branch, so it stays null when the status is
			// "use".
			text_use1 = (TextView)dialog.findViewById(R.id.text_use1);
			text_use1.setText(R.string.msg_text_ticket_delete1);
			ticketBtn.setText(R.string.msg_btn_ticket_del);
		}

		ticketBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(status.equals("use")) {
					dismiss();
					Bundle bundle = new Bundle();
					bundle.putString("shopId", shopId);
					bundle.putString("tid", ticketId);
					bundle.putString("ticket_status", "use");

					TicketUseCodeDialogFragment fragment = new TicketUseCodeDialogFragment();
					fragment.setArguments(bundle);
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					fragment.show(fragmentManager, "dialog");
				} else {
					// Disabling the button keeps a second tap from sending another request while
					// the first is pending.
					ticketBtn.setEnabled(false);
					TicketUseApi api = new TicketUseApi(TicketUseDialogFragment.this, rq,shopId);
					api.load(status, ticketId);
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


	public void result() {

		dismiss();
		if(status.equals("delete")){
			Toast.makeText(getActivity(), "削除しました。", Toast.LENGTH_LONG).show();
		}
		// Requires a WebViewActivity host; any other activity makes this cast throw
		// ClassCastException.
		WebViewActivity callingActivity = (WebViewActivity)getActivity();
		callingActivity.getTicketPage();

	}

}
