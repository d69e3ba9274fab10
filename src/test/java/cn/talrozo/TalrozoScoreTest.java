/*
 * Checks the score calls and their helpers against the local server. Answers records each callback
 * as one line, "type total score unit appid appname". Tests that call StandIn.init have a uid; the
 * one that does not expects every call to answer with the initialise error instead.
 */
package cn.talrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalrozoScoreTest {

	private Activity host;
	private StandIn.Answers answers = new StandIn.Answers();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void initialiseStoresTheUidAndSendsTheAppsOnlyWhenTheyChange() throws Exception {
		String uid = StandIn.init(host);
		// The server hands out uids as u plus a number.
		assertTrue(uid.startsWith("u"));
		assertEquals("user1", TalrozoSharedPreferenceUtil.getInstance(host).getString("client_uid"));
		// app_info is filled after initTalrozo returns, so the test polls for it for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; TalrozoSharedPreferenceUtil.getInstance(host).getString("app_info").isEmpty(); Thread.sleep(50)) {
			assertTrue("clientinfo was not sent", System.currentTimeMillis() < end);
		}
		// clientinfo is expected to return 0 while the installed-app list matches what was last
		// sent. Installing a package makes it non-zero once, and the next call is 0 again.
		assertEquals(0, TalrozoHttpRequest.clientinfo(host));

		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.newapp";
		shadowOf(host.getPackageManager()).installPackage(app);
		assertNotEquals(0, TalrozoHttpRequest.clientinfo(host));
		assertEquals(0, TalrozoHttpRequest.clientinfo(host));
	}

	@Test
	public void awardScoreAddsToTheTotal() throws Exception {
		StandIn.init(host);
		Talrozo.awardScore(host, 10, answers);
		// The two trailing spaces are the empty appid and appname of a score answer.
		assertEquals(Talrozo.AWARD_SCORE + " 10 10 积分  ", answers.next());
	}

	@Test
	public void consumeScoreTakesFromTheTotalAndIsRefusedPastTheBalance() throws Exception {
		StandIn.init(host);
		Talrozo.awardScore(host, 10, answers);
		answers.next();
		Talrozo.consumeScore(host, 3, answers);
		// 10 - 3 = 7 is the new total, and 3 is this call's score.
		assertEquals(Talrozo.CONSUME_SCORE + " 7 3 积分  ", answers.next());
		Talrozo.consumeScore(host, 100, answers);
		// 100 > 7, so the refusal names the balance of 7.
		assertEquals("error 积分不足，当前积分 7", answers.next());
	}

	@Test
	public void getTotalScoreAnswersTheServersTotal() throws Exception {
		StandIn.init(host);
		Talrozo.awardScore(host, 7, answers);
		answers.next();
		Talrozo.getTotalScore(host, answers);
		// A total query reports 0 as its score.
		assertEquals(Talrozo.ALL_SCORE + " 7 0 积分  ", answers.next());
	}

	@Test
	public void scoreCallsBeforeInitialisingAskForIt() throws Exception {
		Talrozo.getTotalScore(host, answers);
		Talrozo.awardScore(host, 1, answers);
		Talrozo.consumeScore(host, 1, answers);
		for (int i = 0; i < 3; i++) {
			// Each of the three calls is expected to answer within a second.
			assertEquals("error 请初始化，Talrozo.initTalrozo() ", answers.soon());
		}
	}

	@Test
	public void aServerThatCannotBeReachedIsAConnectionException() throws Exception {
		// Port 1 is expected to refuse the connection; the message should carry the URL, which
		// contains totalscore.
		TalrozoHttpManage.serverUrl = "http://localhost:1/";
		try {
			TalrozoHttpRequest.totalscore(host);
			fail();
		} catch (TalrozoConnectionException e) {
			assertTrue(e.getMessage().contains("totalscore"));
		}
	}

	@Test
	public void loggingWritesOnlyWhileEnabled() {
		Talrozo.enableLogging(true);
		TalrozoLog.v("talrozo", "one");
		Talrozo.enableLogging(false);
		TalrozoLog.v("talrozo", "two");
		// ShadowLog holds only lines that were actually logged, so "two" must be absent.
		assertEquals(1, ShadowLog.getLogsForTag("talrozo").size());
		assertEquals("one", ShadowLog.getLogsForTag("talrozo").get(0).msg);
	}
}
