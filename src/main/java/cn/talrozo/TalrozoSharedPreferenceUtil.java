/*
 * Reads and writes strings in the private preferences file named talrozo; a missing key reads as
 * "". putString uses commit, which writes synchronously, so a value is stored once the call
 * returns.
 */
package cn.talrozo;

import android.content.Context;
import android.content.SharedPreferences;

class TalrozoSharedPreferenceUtil {

	private static final String NAME = "talrozo";
	private SharedPreferences preferences;

	private TalrozoSharedPreferenceUtil(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	protected static TalrozoSharedPreferenceUtil getInstance(Context context) {
		return new TalrozoSharedPreferenceUtil(context);
	}

	protected String getString(String key) {
		return preferences.getString(key, "");
	}

	protected void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
