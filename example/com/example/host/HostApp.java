/*
 * Runs one host activity through the SDK's score calls and the offer wall under Robolectric, and
 * prints what the listener receives for each call. The two listener methods add one line per
 * callback to a queue. print takes the oldest line, waiting up to 30 seconds for it. Printed
 * answers therefore match their calls in order only while each call produces exactly one callback.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import cn.talrozo.Talrozo;
import cn.talrozo.TalrozoScoreOnListener;

/**
 * A host app's use of the Talrozo SDK, on Robolectric (the stand-in for the device), against the offer-wall
 * server at the SDK's address: start the stand-in first (java stubs/TalrozoServer.java), then
 * mvn -q -Pexample test -Dtest=HostApp
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp implements TalrozoScoreOnListener {

	/**
	 * A blocking queue lets print wait for a callback, whichever thread delivers it.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@Override
	public void talrozoScoreListener(int type, int allscore, int score, String unit, String appid, String appname) {
		received.add("talrozoScoreListener(type " + type + ", total " + allscore + " " + unit + ", score " + score + ")");
	}

	@Override
	public void talrozoErrorListener(String msg) {
		received.add("talrozoErrorListener(" + msg + ")");
	}

	@Test
	public void run() throws Exception {
		// Sends android.util.Log output to the console, including the SDK's verbose lines once
		// logging is enabled.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		Talrozo.enableLogging(true);
		Talrozo.initTalrozo(activity, "app1", "user1");
		Talrozo.awardScore(activity, 10, this);
		print("awardScore 10");
		Talrozo.consumeScore(activity, 3, this);
		print("consumeScore 3");
		Talrozo.getTotalScore(activity, this);
		print("getTotalScore");
		// On a fresh server 10 - 3 = 7 points remain, so asking for 100 should bring the error
		// callback rather than a score.
		Talrozo.consumeScore(activity, 100, this);
		print("consumeScore 100");

		Talrozo.showOffers(activity, this);
		// Robolectric records started activities instead of launching them, so the wall's intent
		// is read back here with its component and its Talrozo_offer_url extra.
		Intent wall = shadowOf(activity).getNextStartedActivity();
		System.out.println("showOffers -> " + wall.getComponent().getClassName() + " " + wall.getStringExtra("Talrozo_offer_url"));
	}

	private void print(String call) throws InterruptedException {
		String answer = received.poll(30, TimeUnit.SECONDS);
		System.out.println(call + " -> " + (answer == null ? "no answer" : answer));
	}
}
