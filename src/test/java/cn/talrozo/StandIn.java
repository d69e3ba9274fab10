package cn.talrozo;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in offer-wall server (stubs/TalrozoServer.java) once for the run, points the SDK at it,
 * and sets the SDK's static state back to a host's first start.
 */
class StandIn {

	private static Process server;
	private static int port;

	static void start() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port. The socket is closed at once so that the
			// server process can bind that port.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TalrozoServer.java", "" + port)
					.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
			// The server is started once per JVM and shared by every test class, so it is killed
			// only at JVM exit. Its in-memory state is never reset here.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// The loop retries the connection every 200 ms for up to 60 s. It gives up early if
			// the process has died.
			for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
				try (Socket socket = new Socket("localhost", port)) {
					break;
				} catch (Exception e) {
					if (System.currentTimeMillis() > end || !server.isAlive()) {
						throw new IllegalStateException("the stand-in server did not start, see target/stand-in.log");
					}
				}
			}
		}
		// This runs before every test, not just the first. It undoes tests that point serverUrl
		// elsewhere and clears the SDK's static state, which is private and needs reflection.
		TalrozoHttpManage.serverUrl = "http://localhost:" + port + "/";
		Field talrozo = Talrozo.class.getDeclaredField("talrozo");
		talrozo.setAccessible(true);
		talrozo.set(null, null);
		Talrozo.hasInit = false;
		Talrozo.offerScoreListener = null;
	}

	/** A host's start: initTalrozo, then the wait for the server's uid. */
	static String init(Context host) throws Exception {
		Talrozo.initTalrozo(host, "app1", "user1");
		// The uid arrives after initTalrozo returns, so this polls every 50 ms for up to 30 s.
		for (long end = System.currentTimeMillis() + 30000; TalrozoUtil.getUid(host).isEmpty(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("no uid from the stand-in server");
			}
		}
		return TalrozoUtil.getUid(host);
	}

	/** The wall page's download link for an offer, as the WebView would follow it. */
	static String downloadLink(String wallUrl, String packageName) throws Exception {
		String page;
		try (InputStream in = new URL(wallUrl).openStream()) {
			page = new String(in.readAllBytes(), "utf-8");
		}
		// The link must hold "?a=download" followed by the package name. quote() stops the
		// package's dots from matching any character.
		Matcher link = Pattern.compile("href=\"([^\"]*\\?a=download[^\"]*" + Pattern.quote(packageName) + "[^\"]*)\"").matcher(page);
		if (!link.find()) {
			throw new IllegalStateException("no download link for " + packageName + " on " + page);
		}
		// The page escapes '&' in attributes. Unescaping gives the URL the WebView would follow.
		return link.group(1).replace("&amp;", "&");
	}

	/** What a host's listener receives, one line an answer. */
	static class Answers implements TalrozoScoreOnListener {
		private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

		@Override
		public void talrozoScoreListener(int type, int allscore, int score, String unit, String appid, String appname) {
			// Each answer is "type allscore score unit appid appname". An empty appid and appname
			// leave two trailing spaces, as in "… 积分  ".
			answers.add(type + " " + allscore + " " + score + " " + unit + " " + appid + " " + appname);
		}

		@Override
		public void talrozoErrorListener(String msg) {
			answers.add("error " + msg);
		}

		String next() throws InterruptedException {
			// Returns null after 30 s with no answer.
			return answers.poll(30, TimeUnit.SECONDS);
		}

		/** What came within a second, null for nothing. */
		String soon() throws InterruptedException {
			return answers.poll(1, TimeUnit.SECONDS);
		}
	}
}
