/*
 * First step of the ticket use flow: shows a confirmation dialog built from the ticket_use_dialog
 * layout and, when confirmed, closes itself and opens TicketUseDialogFragment. That next dialog
 * gets the same shop and ticket ids, with its status set to "use". Arguments are read once in
 * onCreateDialog and copied into the next dialog's bundle; cancel only dismisses.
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

import com.android.volley.RequestQueue;
import com.sytalix.android.ta00030.R;

public class TicketUseCheckDialogFragment extends  DialogFragment{

	private RequestQueue rq = null;
	private String ticketId = null;
	private String status = null;
	private Button ticketBtn = null;
	private String shopId = null;
	private LinearLayout linearlayout = null;
	private TextView text_use1 = null;
	private TextView text_use2 = null;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments must hold "tid", "ticket_status" and "shopId"; a missing status makes the
		// equals call below throw NullPointerException.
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
		text_use1 = (TextView)dialog.findViewById(R.id.text_use1);
		text_use2 = (TextView)dialog.findViewById(R.id.text_use2);

		text_use1.setText(R.string.msg_text_ticket_use1);
		text_use2.setText(R.string.msg_text_ticket_use2);

		// The check_text block is hidden here, while TicketUseDialogFragment shows it for status
		// "use" in the same layout.
		linearlayout.setVisibility(View.GONE);

		if(status.equals("use")) {
			ticketBtn.setText(R.string.msg_btn_ticket_usecheck);
		} else {
			ticketBtn.setText(R.string.msg_btn_ticket_usecheck);
		}

		ticketBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The next dialog gets "use" whatever status this one received, so the following
				// step takes its code-entry branch.
				dismiss();
				Bundle bundle = new Bundle();
				bundle.putString("shopId", shopId);
				bundle.putString("tid", ticketId);
				bundle.putString("ticket_status", "use");

				TicketUseDialogFragment fragment = new TicketUseDialogFragment();
				fragment.setArguments(bundle);
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				// Shown with tag "dialog" on the activity's support FragmentManager, the same tag
				// the following dialogs in this flow use.
				fragment.show(fragmentManager, "dialog");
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

}
