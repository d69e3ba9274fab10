/*
 * Inspects HTTP replies by URL, ignoring other URLs and malformed JSON. An initapp reply with
 * status 200 marks Talrozo initialized, stores the server uid under server_uid and sends client
 * info.
 */
package cn.talrozo;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class TalrozoFilterUtil {
	protected static void filterReceiveHttp(Context context, String url, String result, long flag){
		if (url.contains("initapp")) {
    		try {
				JSONObject json = new JSONObject(result);
				if (json.optInt("status") == 200) {
					Talrozo.hasInit = true;
					TalrozoSharedPreferenceUtil.getInstance(context).
									putString("server_uid", json.optString("uid"));
					TalrozoHttpRequest.clientinfo(context);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
