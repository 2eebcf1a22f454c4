/*
 * Test host that runs a local shop server in a separate Java process, reads its request log and
 * creates pushes through its operator API, and drives the app under Robolectric. launch and
 * launchMain first make sure the server is listening, then run SplashActivity until it asks for
 * WebViewActivity, then build that activity. The await helpers advance the main looper in 20 ms
 * steps, so replies posted to the main thread get handled. The only state shared between calls is
 * the server process and its port.
 */
package com.sytalix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.sytalix.android.ta00030.GCMIntentService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * テスト・起動用のホスト役：ショップサーバーのスタンドイン（stubs/backend）を別プロセスで起動してその操作APIを呼び、
 * ランチャーからアプリを起動する
 */
public class AppHost {

	/**
	 * The port comes from the system property stub.port and defaults to 18080; the child process
	 * and every operator call use this same value.
	 */
	static final int PORT = Integer.getInteger("stub.port", 18080);
	/**
	 * Set only when this JVM started the server; it stays null if something was already listening.
	 */
	private static Process process;

	/** 起動していなければ起動し、接続できるまで待つ */
	public static synchronized void ensureRunning() throws Exception {
		// Anything already accepting connections on the port is reused, so repeated launches
		// across tests share one server.
		if (isListening()) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs the server source file directly with the java launcher, passing the port, a
		// keystore path (property stub.keystore) and a properties file. inheritIO sends the
		// server's output to this console.
		process = new ProcessBuilder(java, "stubs/backend/ShopServer.java", String.valueOf(PORT),
				System.getProperty("stub.keystore", "target/stub-key.p12"), "stubs/backend/shop.properties")
				.inheritIO().start();
		// A shutdown hook kills the child process when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Polls up to 300 times at 100 ms, about 30 seconds. If the server never listens, the
		// method still returns and later calls fail.
		for (int i = 0; i < 300 && !isListening(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean isListening() {
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 操作API（プロキシを通さず直接呼ぶ） */
	public static JSONObject operator(String pathAndQuery) throws Exception {
		// Proxy.NO_PROXY skips any JVM-wide proxy, so operator calls go straight to the local
		// port.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + pathAndQuery).openConnection(Proxy.NO_PROXY);
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static int requestCount() throws Exception {
		// from=0 covers the whole log, so count is the total number of requests so far. Passing
		// that number as from to request skips every earlier entry.
		return operator("/operator/log?from=0").getInt("count");
	}

	/** from 番目以降に受けたリクエストのうち、part を含む最初のもの（なければ null） */
	public static String request(int from, String part) throws Exception {
		JSONArray list = operator("/operator/log?from=" + from).getJSONArray("requests");
		// A match is any logged request string containing part as a substring, and the first one
		// found is returned.
		for (int i = 0; i < list.length(); i++) {
			if (list.getString(i).contains(part)) {
				return list.getString(i);
			}
		}
		return null;
	}

	/** 時間を進めてメインルーパーを回しながら条件が成り立つまで待つ（Volleyの応答はメインスレッドに届く） */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Runs at most 500 rounds of 20 ms looper time plus 20 ms real sleep, so it gives up after
		// roughly 10 seconds with an AssertionError.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for the app");
	}

	/** part を含むリクエストがサーバーに届くまで待つ */
	public static String awaitRequest(final int from, final String part) throws Exception {
		// A one-element array lets the lambda keep the match, because captured locals must be
		// effectively final.
		final String[] found = new String[1];
		await(() -> (found[0] = request(from, part)) != null);
		return found[0];
	}

	/** ランチャーの SplashActivity を開き、登録後にアプリが開く WebViewActivity を開く */
	public static WebViewActivity launchMain() throws Exception {
		return launch().get();
	}

	public static ActivityController<WebViewActivity> launch() throws Exception {
		ensureRunning();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// Waits until SplashActivity asks to start its next activity, then uses that exact Intent
		// to build WebViewActivity.
		await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		ActivityController<WebViewActivity> main = Robolectric.buildActivity(WebViewActivity.class, next[0]).setup();
		// Runs every task already queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// Pops all pending activity starts, so a test's later getNextStartedActivity calls see
		// only intents caused by that test.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		return main;
	}

	/** WebView がページ内のリンクを開くときと同じく、WebViewClient に URL を渡す */
	public static boolean click(WebView webView, String url) {
		// The result is the client's answer: true means the app handled the URL itself rather than
		// letting the WebView load it.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/** アプリが開始を頼んだサービスのうち cls のものを取り出す（なければ null） */
	public static Intent startedService(Class<?> cls) {
		Intent intent;
		// Pops started services one at a time, so intents for other classes are consumed and lost.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (cls.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** GCMのスタンドインとしてメッセージ（push_id, push_key, title, contents_type, link）をアプリに届け、処理が済むまで待つ */
	public static void deliverPush(JSONObject push, String title, String contentsType, String link) throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("push_id", push.getString("push_id"))
				.putExtra("push_key", push.getString("push_key"))
				.putExtra("title", title)
				.putExtra("contents_type", contentsType)
				.putExtra("link", link);
		// startCommand only posts the intent to the service's own looper. The private field
		// mServiceLooper is read by reflection and idled, so the message has been handled before
		// this returns.
		IntentService service = Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1).get();
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(service)).idle();
	}

	/** 操作APIでプッシュを作り、GCMのスタンドインとしてアプリに届ける */
	public static JSONObject sendPush(String title, String contentsType, String link) throws Exception {
		// Title and link are URL-encoded, while contents_type is passed as is. The reply's push_id
		// and push_key are forwarded in the message.
		JSONObject push = operator("/operator/push?title=" + URLEncoder.encode(title, "UTF-8") + "&contents_type=" + contentsType
				+ "&link=" + URLEncoder.encode(link, "UTF-8"));
		deliverPush(push, title, contentsType, link);
		return push;
	}

	/** サーバーのAPIを（アプリと同じくプロキシ経由で）直接呼ぶ：別の端末や前の手順の役 */
	public static JSONObject api(String url) throws Exception {
		// No proxy override is made here, so the JVM's proxy settings apply.
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** タグ tag で表示中のダイアログ（なければ null） */
	public static Dialog dialog(FragmentActivity activity, String tag) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Returns null unless the fragment exists, has created its Dialog, and that Dialog is
		// showing.
		return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
	}
}
