/*
 * Builds the parameter maps for each server call and hands them to TalrozoHttpManage under an
 * endpoint name such as "initapp" or "totalscore". The initapp and clientinfo calls go through
 * post, which uses asynRequest and returns a long. The ad-completion and score calls use
 * synRequest with the current time and return its String result, passing any exception up to the
 * caller. Every request carries Talrozo.appID as appkey, and most also carry the uid from
 * TalrozoUtil.getUid.
 */
package cn.talrozo;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;

public class TalrozoHttpRequest {

	/**
	 * Wraps asynRequest so that a failure is printed and reported as -1 rather than thrown; on
	 * success the long from asynRequest is returned unchanged.
	 */
	private static long post(Context context, String u, LinkedHashMap<String, Object> requestParam) {
		long flag = -1;
		try {
			flag = TalrozoHttpManage.getInstance(context).asynRequest(context, u, requestParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag ;
	}

	/**
	 * Device fields come from TalrozoPhoneInfoUtil. Location, address and resolution are sent as
	 * empty strings, and platform is sent as the Integer 1.
	 */
	public static long initApp(Context context, String channel, String clientUid) {
		LinkedHashMap<String, Object> requestParam = new LinkedHashMap<String, Object>();
		requestParam.put("appkey", Talrozo.appID);
		requestParam.put("uid", TalrozoUtil.getUid(context));
		requestParam.put("uuid", TalrozoUtil.checkLocalAddress(TalrozoPhoneInfoUtil.getInstance(context)+ ""));
		requestParam.put("imei", TalrozoPhoneInfoUtil.getInstance(context).getDeviceId());
		requestParam.put("imsi", TalrozoPhoneInfoUtil.getInstance(context).getIMSI());
		requestParam.put("immi", TalrozoUtil.getIMMI());
		requestParam.put("devicename", TalrozoPhoneInfoUtil.getInstance(context).getModel());
		requestParam.put("platform", 1);
		requestParam.put("osversion", TalrozoPhoneInfoUtil.getInstance(context).getOSVersion());
		requestParam.put("language", TalrozoPhoneInfoUtil.getInstance(context).getLanguage());
		requestParam.put("sdkversion", "3.0");
		requestParam.put("lat", "");
		requestParam.put("lng", "");
		requestParam.put("address", "");
		requestParam.put("nettype", TalrozoPhoneInfoUtil.getInstance(context).getNetType());
		requestParam.put("resolution", "");
		requestParam.put("channel", Talrozo.channelID);

		// clientUid travels under param0, the same key adcomplete fills from the stored
		// "client_uid" preference.
		requestParam.put("param0", clientUid);

		return post(context, "initapp", requestParam);
	}

	/**
	 * Returns 0 without any request when the app info is null or empty, or when its MD5 matches
	 * the hash already stored under "app_info".
	 */
	public static long clientinfo(Context context) {
		String appinfo = TalrozoUtil.getAppInfo(context);
		String localInfo = TalrozoSharedPreferenceUtil.getInstance(context).getString("app_info");
		if(appinfo==null || "".equals(appinfo)) return 0;
		
		String currentInfo = TalrozoCryptoUtil.md5(appinfo);
		// The new hash is stored before post runs, so even if the request fails, the next call
		// with the same info returns 0 instead of resending.
		if(!currentInfo.equals(localInfo)){
			TalrozoSharedPreferenceUtil.getInstance(context).putString("app_info", TalrozoCryptoUtil.md5(appinfo));
		} else {
			return 0;
		}
		LinkedHashMap<String, Object> requestParam = new LinkedHashMap<String, Object>();
		requestParam.put("appkey", Talrozo.appID);
		requestParam.put("uuid", TalrozoUtil.checkLocalAddress(TalrozoPhoneInfoUtil.getInstance(context)+ ""));
		requestParam.put("clientinfo", appinfo);
		return post(context, "clientinfo", requestParam);
	}

	/**
	 * Only builds a URL and sends nothing. Both values are URI-encoded so that characters such as
	 * & or spaces cannot break the query; for example, appid "a b" becomes "a%20b".
	 */
	public static String showWallUrl(Context context, String appid) {
		return TalrozoHttpManage.serverUrl + "wall?appkey=" + Uri.encode(appid) + "&uid=" + Uri.encode(TalrozoUtil.getUid(context));
	}

	public static String adcomplete(Context context, String aid, String token, String expcount) throws Exception {
		LinkedHashMap<String, Object> requestParam = new LinkedHashMap<String, Object>();
		requestParam.put("appkey", Talrozo.appID);
		requestParam.put("uid", TalrozoUtil.getUid(context));
		requestParam.put("adid", aid);
		requestParam.put("token",token);
		requestParam.put("param0", TalrozoSharedPreferenceUtil.getInstance(context).getString("client_uid"));
		requestParam.put("expcount", expcount);
		// Blocks until synRequest returns, passing the current time in milliseconds as its last
		// argument.
		return TalrozoHttpManage.getInstance(context).synRequest(context, "adcomplete", requestParam, System.currentTimeMillis());
	}

	public static String totalscore(Context context) throws Exception {
		LinkedHashMap<String, Object> requestParam = new LinkedHashMap<String, Object>();
		requestParam.put("appkey", Talrozo.appID);
		requestParam.put("uid", TalrozoUtil.getUid(context));
		return TalrozoHttpManage.getInstance(context).synRequest(context, "totalscore", requestParam, System.currentTimeMillis());
	}

	public static String awardscore(Context context, int amount) throws Exception {
		LinkedHashMap<String, Object> requestParam = new LinkedHashMap<String, Object>();
		requestParam.put("appkey", Talrozo.appID);
		requestParam.put("uid", TalrozoUtil.getUid(context));
		// The amount is put as an Integer, not a String; consumescore below does the same under
		// the key "consume".
		requestParam.put("award",amount);
		return TalrozoHttpManage.getInstance(context).synRequest(context, "awardscore", requestParam, System.currentTimeMillis());
	}

	public static String consumescore(Context context, int amount) throws Exception {
		LinkedHashMap<String, Object> requestParam = new LinkedHashMap<String, Object>();
		requestParam.put("appkey", Talrozo.appID);
		requestParam.put("uid", TalrozoUtil.getUid(context));
		requestParam.put("consume",amount);
		return TalrozoHttpManage.getInstance(context).synRequest(context, "consumescore", requestParam, System.currentTimeMillis());
	}
}
