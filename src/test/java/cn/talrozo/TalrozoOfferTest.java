/*
 * Drives the offer wall end to end under Robolectric against the local server: a host initialises
 * the SDK and opens the wall, and the tests follow the page's download links through the WebView
 * client. Device state the tests expect the SDK to read (installed packages, running processes,
 * the top activity) is set through shadows. The main looper is advanced in virtual time to pass
 * the offers' play requirements. Answers collects listener callbacks, so soon() returning null
 * shows that nothing was credited yet.
 */
package cn.talrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalrozoOfferTest {

	private Activity host;
	private ActivityController<TalrozoOffersActivity> controller;
	private TalrozoOffersActivity wall;
	private WebView webView;
	private StandIn.Answers answers = new StandIn.Answers();

	@Before
	public void setUp() throws Exception {
		// Resets the SDK's static state and points serverUrl at the local server, so each test
		// starts as a host's first run.
		StandIn.start();
		// The download test expects the APK under external storage, which must therefore read as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		StandIn.init(host);
		Talrozo.showOffers(host, answers);
		// showOffers only records its intent, so the wall activity is built from that intent here.
		controller = Robolectric.buildActivity(TalrozoOffersActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		wall = controller.get();
		// Takes the first child of the content view's first child as the WebView; a different
		// layout in TalrozoOffersActivity would make this cast throw.
		webView = (WebView) ((ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void anOfferIsDownloadedInstalledAndCreditedOnceAfterTwoMinutesRunning() throws Exception {
		follow("com.example.starfarm");
		Intent installer = awaitStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "Star Farm.apk");
		assertEquals("file://" + apk, installer.getDataString());
		// 64 * 1024 bytes is the size of the file the server sends for each offer.
		assertEquals(64 * 1024, apk.length());

		TalrozoWallTest.install(wall, "com.example.starfarm");
		running("com.example.starfarm", "com.example.starfarm.MainActivity");
		// Looper time: the app must be launched within 30 s, nothing may be credited by 130 s, and
		// the 50 points must arrive by 150 s. The last five minutes check that the offer is not
		// paid a second time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("com.example.starfarm", shadowOf(wall).getNextStartedActivity().getComponent().getPackageName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
		// soon() waits one real second; null means no callback came.
		assertNull(answers.soon());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(Talrozo.DOWN_SCORE + " 50 50 积分 101 Star Farm", answers.next());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertNull(answers.soon());
	}

	@Test
	public void aDownloadThatFailsIsToldOnTheWall() throws Exception {
		// Points the download at port 1, where no server is expected to listen, so the download
		// fails.
		String data = "{\"advid\":7,\"advname\":\"Gone\",\"package\":\"com.example.gone\",\"token\":\"t7\",\"download\":\"http://localhost:1/gone.apk\"}";
		// Builds a download link the way the wall page does, with the offer JSON URL-encoded into
		// data, and hands it straight to the client.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, TalrozoHttpManage.serverUrl + "wall?a=download&data=" + Uri.encode(data));
		// The failure is reported from another thread, so the loop keeps idling the main looper
		// until the toast appears, failing after 20 real seconds.
		for (long end = System.currentTimeMillis() + 20000; !"下载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()); Thread.sleep(50)) {
			assertTrue("no failure shown", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(shadowOf(wall).getNextStartedActivity());
	}

	@Test
	public void anOfferWithACompletionPageIsCreditedOnlyOnceThatPageWasReached() throws Exception {
		TalrozoWallTest.install(wall, "com.example.wordquest");
		// Word Quest names RewardActivity as its completion page, so three minutes with
		// MainActivity on top must not credit it.
		running("com.example.wordquest", "com.example.wordquest.MainActivity");
		follow("com.example.wordquest");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("com.example.wordquest", shadowOf(wall).getNextStartedActivity().getComponent().getPackageName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertNull(answers.soon());

		running("com.example.wordquest", "com.example.wordquest.RewardActivity");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Once the completion page is on top, a tip toast is expected within 3 s and the 80 points
		// within 5 s more.
		assertEquals("再体验2分钟，即可获得奖励", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(Talrozo.DOWN_SCORE + " 80 80 积分 102 Word Quest", answers.next());

		// Following the same offer again reuses its token, so the server's already-paid error is
		// expected instead of points.
		follow("com.example.wordquest");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals("error 该任务的奖励已发放", answers.next());
		// showTips is a static field on the wall activity; the test waits for it to fill, then
		// expects resuming the wall to show it as a toast.
		for (long end = System.currentTimeMillis() + 5000; TalrozoOffersActivity.showTips == null || TalrozoOffersActivity.showTips.isEmpty(); Thread.sleep(20)) {
			assertTrue("no tip for the wall", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.pause().resume();
		assertEquals("该任务的奖励已发放", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Fetches the page last loaded in the WebView over HTTP, picks that offer's download link, and
	 * expects the client to take it over (true) rather than the WebView loading it.
	 */
	private void follow(String packageName) throws Exception {
		String link = StandIn.downloadLink(shadowOf(webView).getLastLoadedUrl(), packageName);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
	}

	private Intent awaitStartedActivity() throws InterruptedException {
		// Polls for up to 20 real seconds, idling the main looper on each pass so that posted work
		// runs.
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(wall).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			assertTrue("nothing was started", System.currentTimeMillis() < end);
		}
	}

	/** The device's part: the app's process running, with this activity on top. */
	private void running(String packageName, String topActivity) {
		ActivityManager am = (ActivityManager) wall.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = packageName;
		// setProcesses and setTasks replace the whole lists, so after each call only this app runs
		// and its given activity is on top.
		shadowOf(am).setProcesses(Collections.singletonList(process));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, topActivity);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}
}
