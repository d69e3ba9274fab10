/*
 * Writes verbose log lines only while enabled; a null message is logged as the text null.
 */
package cn.talrozo;

import android.util.Log;

class TalrozoLog {

	private static boolean enable = false;

	protected static void enableLogging(boolean _enable) {
		enable = _enable;
	}

	protected static void v(String tag, String msg) {
		if (enable) {
			Log.v(tag, msg + "");
		}
	}
}
