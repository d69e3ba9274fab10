/*
 * Checks how the wall activity handles its WebView under Robolectric. The first page loaded must
 * be the server's wall URL, and back must move through the WebView's history instead of closing
 * the wall. The talrozo:return link must close the wall, and talrozo:open:<package> must launch an
 * installed app. setUp opens the wall as a host would, building the activity from the intent that
 * showOffers started.
 */
package cn.talrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TalrozoWallTest {

	private Activity host;
	private TalrozoOffersActivity wall;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		StandIn.init(host);
		Talrozo.showOffers(host, new StandIn.Answers());
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(TalrozoOffersActivity.class.getName(), opened.getComponent().getClassName());
		wall = Robolectric.buildActivity(TalrozoOffersActivity.class, opened).setup().get();
		webView = (WebView) ((ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void theWallOpensOnTheServersPageAndBackGoesBackInItsHistory() throws Exception {
		// showWallUrl is expected to rebuild the same URL the wall loaded.
		String wallUrl = TalrozoHttpRequest.showWallUrl(host, "app1");
		assertEquals(wallUrl, shadowOf(webView).getLastLoadedUrl());
		assertTrue(StandIn.downloadLink(wallUrl, "com.example.starfarm").contains("?a=download&data="));

		ShadowWebView page = shadowOf(webView);
		// Two history entries make canGoBack true, so back should call goBack once and leave the
		// wall open.
		page.pushEntryToHistory(wallUrl);
		page.pushEntryToHistory(wallUrl + "&page=2");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// true means the activity consumed the key.
		assertTrue(wall.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(wall.isFinishing());
	}

	@Test
	public void returnClosesTheWall() {
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "talrozo:return"));
		assertTrue(wall.isFinishing());
	}

	@Test
	public void openLaunchesAnInstalledAppAndTellsOfAMissingOne() {
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "talrozo:open:com.example.missing"));
		// Toast text for a package that is not installed.
		assertEquals("该应用不存在", ShadowToast.getTextOfLatestToast());

		// Installing through the host also works for the wall, since Robolectric gives both the
		// same package manager.
		install(host, "com.example.starfarm");
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "talrozo:open:com.example.starfarm");
		assertEquals("com.example.starfarm", shadowOf(wall).getNextStartedActivity().getComponent().getPackageName());
	}

	/** The device's part: the app installed, with a launcher activity. */
	static void install(Activity context, String packageName) {
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		shadowOf(context.getPackageManager()).installPackage(app);
		ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}
}
