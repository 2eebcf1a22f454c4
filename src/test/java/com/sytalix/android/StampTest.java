/*
 * Covers the code-stamp dialog, stamp card reset, stamp tickets and coupon use, all started from
 * links clicked in the main WebView. Each test launches the main screen and dismisses the
 * first-start dialog, so lookups by "dialog" and "getstamp" see only the dialogs under test.
 * Helpers submit a code, wait for either a stamp dialog or a new toast, and walk the ticket-use
 * dialogs step by step. AppHost.api calls the server directly to put stamps on the card without
 * the UI. Results are read from toasts, dialog state, recorded requests and the WebView's last
 * loaded URL.
 */
package com.sytalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** ジョブ11（コードでスタンプ）、ジョブ12（スタンプカードのリセット）、ジョブ13（チケット）、ジョブ14（クーポン使用） */
@RunWith(RobolectricTestRunner.class)
public class StampTest {

	private WebViewActivity main;
	private String uid;

	@Before
	public void start() throws Exception {
		main = AppHost.launchMain();
		uid = SharedData.getUUID(main);
		// Closes the first-start profile dialog that every launch opens.
		AppHost.dialog(main, "").dismiss();
	}

	private static void idle() {
		// Runs posted main-looper work, such as dialogs opened by link handlers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String loaded() {
		return shadowOf(main.webView).getLastLoadedUrl();
	}

	/** stampauth: でダイアログを開いてコードを送る */
	private Dialog sendCode(String code) throws Exception {
		// Returns the dialog even when the click closed it, so callers can check isShowing.
		AppHost.click(main.webView, "stampauth:");
		idle();
		Dialog dialog = AppHost.dialog(main, "dialog");
		((EditText) dialog.findViewById(R.id.codeText)).setText(code);
		dialog.findViewById(R.id.btn_ok).performClick();
		return dialog;
	}

	/** コードの結果：スタンプ画像ダイアログか、トーストが出るまで待つ */
	private void awaitResult(int toasts) throws Exception {
		// toasts is the count before the code was sent, so a higher count means a new toast.
		AppHost.await(() -> AppHost.dialog(main, "getstamp") != null || ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void goodCodeShowsTheStampImageAndClosingShowsTheStampPage() throws Exception {
		int from = AppHost.requestCount();
		// Surrounding spaces are trimmed, so the request carries code=STAMP1.
		Dialog auth = sendCode(" STAMP1 ");
		AppHost.await(() -> AppHost.dialog(main, "getstamp") != null);
		assertEquals("http://api.example/api/stamp/codestamp?key=YOUR_API_KEY&msid=30&uid=" + uid + "&code=STAMP1",
				AppHost.request(from, "/codestamp"));
		// The code dialog is closed once the stamp dialog is open.
		assertTrue(!auth.isShowing());
		final Dialog stamp = AppHost.dialog(main, "getstamp");
		// The image loads separately: once its drawable is set, the progress bar is GONE and the
		// image URL has been requested.
		AppHost.await(() -> ((ImageView) stamp.findViewById(R.id.stampImg)).getDrawable() != null);
		assertEquals(View.GONE, stamp.findViewById(R.id.progress_bar).getVisibility());
		assertNotNull(AppHost.request(from, "http://api.example/img/stamp/STAMP1.png"));

		stamp.findViewById(R.id.btn_cancel).performClick();
		// Closing the stamp dialog loads the stamp page with sid and uid.
		assertEquals("http://sp.service.example/sp/stamp?sid=30&uid=" + uid, loaded());
	}

	@Test
	public void codeErrorsKeepOrCloseTheDialogWithTheirMessages() throws Exception {
		// A blank code is refused without a request: a toast, and the dialog stays open.
		Dialog empty = sendCode("  ");
		assertEquals("コードを入力してください。", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isShowing());
		empty.findViewById(R.id.btn_cancel).performClick();
		idle();

		// The cases run in order and share server state. The first STAMP2 succeeds with no toast
		// checked and the second hits the event limit. Two wrong codes keep the dialog open, the
		// third locks input, and the lock then refuses even a good code.
		String[][] cases = {
			// コード, 期待するトースト, ダイアログが残るか
			{"OLD1", "このコードの受付は終了しました。", "closed"},
			{"STAMP2", null, "closed"},
			{"STAMP2", "イベントスタンプの利用回数の上限に達しました。（イベントスタンプ）", "closed"},
			{"WRONG", "コードが正しくありません。", "open"},
			{"WRONG", "コードが正しくありません。", "open"},
			{"WRONG", "入力の誤りが続いたため、しばらく入力できません。", "closed"},
			{"STAMP1", "入力の誤りが続いたため、しばらく入力できません。", "closed"},
		};
		for (String[] c : cases) {
			int toasts = ShadowToast.shownToastCount();
			Dialog dialog = sendCode(c[0]);
			awaitResult(toasts);
			// When no toast is expected, the check compares null with null.
			assertEquals(c[0], c[1], c[1] == null ? null : ShadowToast.getTextOfLatestToast());
			assertEquals(c[0] + " " + c[1], c[2].equals("open"), dialog.isShowing());
			if (dialog.isShowing()) {
				dialog.findViewById(R.id.btn_cancel).performClick();
			}
			// A successful code leaves a stamp dialog; dismissing it lets the next awaitResult
			// wait for a new one.
			if (AppHost.dialog(main, "getstamp") != null) {
				AppHost.dialog(main, "getstamp").dismiss();
			}
			idle();
		}
	}

	@Test
	public void stampResetAsksThenResetsAndShowsTheStampPage() throws Exception {
		// 戻るで閉じても、次の stampreset: でまた確認する
		AppHost.click(main.webView, "stampreset:");
		// Backing out of the confirm closes it without resetting.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		// 同じメイン画面で2回：リセットの後も、次の stampreset: でまた確認してからリセットする
		for (int round = 0; round < 2; round++) {
			AppHost.api("http://api.example/api/stamp/codestamp?msid=30&uid=" + uid + "&code=STAMP1");
			AppHost.api("http://api.example/api/stamp/codestamp?msid=30&uid=" + uid + "&code=STAMP2");
			// Two stamps through the API, then a blank page so the later wait for the stamp page
			// sees a fresh load.
			main.webView.loadUrl("about:blank");
			AppHost.click(main.webView, "stampreset:");
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(confirm.isShowing());
			// The confirm opens again on every round, even right after a reset.
			assertEquals("新しいスタンプカードにしますか？", shadowOf(confirm).getMessage().toString());
			int from = AppHost.requestCount();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// Yes sends stampreset with msid and uid, then the stamp page is loaded.
			AppHost.awaitRequest(from, "http://api.example/api/stamp/stampreset?key=YOUR_API_KEY&msid=30&uid=" + uid);
			AppHost.await(() -> ("http://sp.service.example/sp/stamp?sid=30&uid=" + uid).equals(loaded()));
			// カードは空：チケットにできない
			assertEquals("801", AppHost.api("http://api.example/api/stamp/ticket?msid=30&uid=" + uid).getString("statusCode"));
		}
	}

	@Test
	public void completedCardBecomesATicketThatIsUsedWithItsCodeOrDeleted() throws Exception {
		// Four stamps through the API, after which the complete: link issues a ticket twice.
		for (String code : new String[] {"STAMP1", "STAMP2", "STAMP1", "STAMP1"}) {
			AppHost.api("http://api.example/api/stamp/codestamp?msid=30&uid=" + uid + "&code=" + code);
		}
		int from = AppHost.requestCount();
		AppHost.click(main.webView, "complete:");
		// complete: sends a ticket request and then loads the ticket page.
		AppHost.awaitRequest(from, "http://api.example/api/stamp/ticket?key=YOUR_API_KEY&msid=30&uid=" + uid);
		String ticketPage = "http://sp.service.example/sp/stamp/topcomplete?sid=30&uid=" + uid;
		AppHost.await(() -> ticketPage.equals(loaded()));
		// 2枚目のチケット（後で削除する）
		main.webView.loadUrl("about:blank");
		AppHost.click(main.webView, "complete:");
		AppHost.await(() -> ticketPage.equals(loaded()));
		// A blank page so the next wait for the ticket page needs a fresh load.
		main.webView.loadUrl("about:blank");

		// 使う：確認 → 使用 → コード（違うコードは 301 でダイアログが残る）
		Dialog code = openUseCodeDialog("1");
		((EditText) code.findViewById(R.id.codeText)).setText("0000");
		// The wrong code 0000 keeps the dialog open with the error toast, and the request carries
		// tid 1 as complete_id.
		code.findViewById(R.id.btn_ok).performClick();
		AppHost.await(() -> "コードが正しくありません。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(code.isShowing());
		assertNotNull(AppHost.request(from, "https://api.shopapp.example/api/stamp/usestamp?key=YOUR_API_KEY&msid=30&uid=" + uid + "&complete_id=1&code=0000"));
		code.findViewById(R.id.btn_cancel).performClick();
		idle();
		code = openUseCodeDialog("1");
		((EditText) code.findViewById(R.id.codeText)).setText("5678");
		// The right code 5678 reloads the ticket page and leaves no dialog open.
		code.findViewById(R.id.btn_ok).performClick();
		AppHost.await(() -> ticketPage.equals(loaded()));
		assertNull(AppHost.dialog(main, "dialog"));

		// 削除
		main.webView.loadUrl("about:blank");
		// ticketdelete opens a dialog whose button reads "delete"; clicking it sends privilegedel
		// with complete_id 2 and a toast.
		AppHost.click(main.webView, "ticketdelete://?tid=2");
		idle();
		Dialog delete = AppHost.dialog(main, "dialog");
		assertEquals("削除する", ((android.widget.Button) delete.findViewById(R.id.btn_ticket)).getText().toString());
		delete.findViewById(R.id.btn_ticket).performClick();
		AppHost.await(() -> ticketPage.equals(loaded()));
		assertEquals("削除しました。", ShadowToast.getTextOfLatestToast());
		assertNotNull(AppHost.request(from, "https://api.example/api/stamp/privilegedel?key=YOUR_API_KEY&msid=30&uid=" + uid + "&complete_id=2"));
	}

	/**
	 * Three dialogs in a row. The first one's btn_ticket opens a second that shows check_text, and
	 * its btn_ticket opens the code dialog that is returned. The looper is idled after each click
	 * so the next dialog exists.
	 */
	private Dialog openUseCodeDialog(String tid) throws Exception {
		AppHost.click(main.webView, "ticketuse://?tid=" + tid);
		idle();
		AppHost.dialog(main, "dialog").findViewById(R.id.btn_ticket).performClick();
		idle();
		Dialog use = AppHost.dialog(main, "dialog");
		assertEquals(View.VISIBLE, use.findViewById(R.id.check_text).getVisibility());
		use.findViewById(R.id.btn_ticket).performClick();
		idle();
		return AppHost.dialog(main, "dialog");
	}

	@Test
	public void couponUseReportsItAndReloadsThePage() throws Exception {
		int from = AppHost.requestCount();
		// couponuse: reports the coupon id as used and then reloads the WebView exactly once.
		AppHost.click(main.webView, "couponuse://?coupon_id=77");
		AppHost.awaitRequest(from, "http://portal.example/api/coupon/used?key=YOUR_API_KEY&sid=30&uid=" + uid + "&coupon_id=77");
		AppHost.await(() -> shadowOf(main.webView).getReloadInvocations() == 1);
	}
}
