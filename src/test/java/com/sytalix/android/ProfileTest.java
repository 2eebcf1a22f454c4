/*
 * Drives the profile dialog of the main WebViewActivity under Robolectric: filling and sending it,
 * refusing a future birthday, and the reminder that coupon and stamp links raise. Each test starts
 * from a freshly launched main screen. It then acts on dialog views and checks three outcomes: the
 * registration request recorded through AppHost, the values kept in SharedData, and the latest
 * toast. The main looper is idled after each link click so that the dialog posted by the handler
 * exists before it is looked up.
 */
package com.sytalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.sytalix.android.common.SharedData;
import com.sytalix.android.ta00030.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** ジョブ10（プロフィール） */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Main screen launched before each test; every dialog lookup and link click in these tests
	 * goes through it.
	 */
	private WebViewActivity main;

	@Before
	public void start() throws Exception {
		main = AppHost.launchMain();
	}

	@Test
	public void firstStartDialogSendsAndStoresTheProfile() throws Exception {
		// The first-start dialog is already open right after launch and is looked up with "",
		// while dialogs opened later from links are looked up with "dialog".
		Dialog dialog = AppHost.dialog(main, "");
		assertNotNull(dialog);
		assertFalse(SharedData.isFirstSegment(main));
		((EditText) dialog.findViewById(R.id.nameText)).setText(" 山田 太郎 ");
		((EditText) dialog.findViewById(R.id.telText)).setText("0312345678");
		((EditText) dialog.findViewById(R.id.addressText)).setText("東京都");
		((DatePicker) dialog.findViewById(R.id.birthdate_datePicker)).updateDate(1985, 3, 10);
		((Spinner) dialog.findViewById(R.id.gender_spinner)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.build_spinner)).setSelection(1);
		// Request count before the click, passed to awaitRequest as the point to search from, so
		// requests made during launch are not matched.
		int from = AppHost.requestCount();
		dialog.findViewById(R.id.create_button).performClick();

		String request = AppHost.awaitRequest(from, "/api/user/regist?");
		// Worked values: DatePicker months are zero-based, so updateDate(1985, 3, 10) is sent as
		// 1985-04-10. The name is trimmed, its inner space becomes '+', and the rest is UTF-8
		// percent-encoded. Spinner positions 2 and 1 become gender=2 and build_flg=1, mail goes
		// empty and info_flg is 0.
		assertEquals("https://api.shopapp.example/api/user/regist?key=YOUR_API_KEY&msid=30&uid=" + SharedData.getUUID(main)
				+ "&name=%E5%B1%B1%E7%94%B0+%E5%A4%AA%E9%83%8E&tel=0312345678&mail=&address=%E6%9D%B1%E4%BA%AC%E9%83%BD"
				+ "&birthday=1985-04-10&gender=2&build_flg=1&info_flg=0", request);
		// Storing and closing follow the server's answer, so wait for the dialog to close before
		// reading SharedData.
		AppHost.await(() -> AppHost.dialog(main, "") == null);
		// The stored name is the trimmed text, and spinner choices are stored as strings.
		assertEquals("山田 太郎", SharedData.getName(main));
		assertEquals("0312345678", SharedData.getTel(main));
		assertEquals("東京都", SharedData.getAddress(main));
		assertEquals("1985-04-10", SharedData.getBirthDay(main));
		assertEquals("2", SharedData.getGender(main));
		assertEquals("1", SharedData.getBuild(main));
		assertEquals("0", SharedData.getInfo(main));
		assertEquals("登録しました。", ShadowToast.getTextOfLatestToast());

		// profile: リンクで保存済みの内容が入ったダイアログ
		AppHost.click(main.webView, "profile:");
		// Runs the work the link handler posted, so the reopened dialog exists before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog again = AppHost.dialog(main, "dialog");
		// The reopened dialog is prefilled from SharedData: the name, the birth year and the
		// gender position match what was saved.
		assertEquals("山田 太郎", ((EditText) again.findViewById(R.id.nameText)).getText().toString());
		assertEquals(1985, ((DatePicker) again.findViewById(R.id.birthdate_datePicker)).getYear());
		assertEquals(2, ((Spinner) again.findViewById(R.id.gender_spinner)).getSelectedItemPosition());
	}

	@Test
	public void aFutureBirthdayIsRefused() throws Exception {
		Dialog dialog = AppHost.dialog(main, "");
		Calendar tomorrow = Calendar.getInstance();
		// Tomorrow by the device clock, so the date is in the future whenever the test runs.
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) dialog.findViewById(R.id.birthdate_datePicker)).updateDate(
				tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		int from = AppHost.requestCount();
		dialog.findViewById(R.id.create_button).performClick();
		// The refusal comes before any request: a toast, an enabled button, an open dialog and no
		// regist request after from.
		assertEquals("未来の日付は登録できません。", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.findViewById(R.id.create_button).isEnabled());
		assertTrue(dialog.isShowing());
		assertNull(AppHost.request(from, "/api/user/regist?"));
	}

	@Test
	public void couponAndStampLinksRemindOfTheProfileEveryFifthTime() throws Exception {
		// Closes the first-start dialog so that only reminder dialogs can match the "dialog"
		// lookup.
		AppHost.dialog(main, "").dismiss();
		String[] links = {"top-menu-coupon:", "top-menu-stamp:", "top-menu-coupon:", "top-menu-stamp:", "top-menu-coupon:", "top-menu-stamp:"};
		// Expected count after each click: 1, 2, 3, 4, then 0 on the fifth, then 1 again. The
		// reminder shows when the count becomes 1, at i == 0 and i == 5.
		int[] counts = {1, 2, 3, 4, 0, 1};
		for (int i = 0; i < links.length; i++) {
			AppHost.click(main.webView, links[i]);
			shadowOf(Looper.getMainLooper()).idle();
			Dialog reminder = AppHost.dialog(main, "dialog");
			// The message carries the link and index, so a failure names the click that broke.
			assertEquals(links[i] + i, i == 0 || i == 5, reminder != null);
			assertEquals(counts[i], SharedData.getProfileCount(main));
			if (reminder != null) {
				// Cancelling and idling closes the reminder before the next click opens a fresh
				// one.
				reminder.findViewById(R.id.cancel_button).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// プロフィールが登録済みなら出さない
		SharedData.setName(main, "山田");
		SharedData.setBirthDay(main, "1985-04-10");
		// With a name and birthday stored the profile counts as given: no reminder, and the count
		// stays at the 1 left by the loop.
		AppHost.click(main.webView, "top-menu-coupon:");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AppHost.dialog(main, "dialog"));
		assertEquals(1, SharedData.getProfileCount(main));
	}
}
