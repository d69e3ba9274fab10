/*
 * Reads device details from a context, anew on each call. Each reading that can be null, or that
 * can throw, goes through check or a catch and then returns "" instead; for example, getDeviceId
 * throws without the phone-state permission. toString is the one reading left unguarded, returning
 * the ANDROID_ID setting exactly as read.
 */
package cn.talrozo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * 设备信息，设备不提供的值为 ""
 */
class TalrozoPhoneInfoUtil {

	private Context context;

	private TalrozoPhoneInfoUtil(Context context) {
		this.context = context;
	}

	/**
	 * Builds a new object on each call, so nothing is cached between readings.
	 */
	protected static TalrozoPhoneInfoUtil getInstance(Context context) {
		return new TalrozoPhoneInfoUtil(context);
	}

	protected String getDeviceId() {
		try {
			return check(telephony().getDeviceId());
		} catch (Exception e) {
			return "";
		}
	}

	protected String getIMSI() {
		try {
			return check(telephony().getSubscriberId());
		} catch (Exception e) {
			return "";
		}
	}

	protected String getModel() {
		return check(Build.MODEL);
	}

	protected String getOSVersion() {
		return check(Build.VERSION.RELEASE);
	}

	protected String getLanguage() {
		// A language code such as en; it is not passed through check.
		return Locale.getDefault().getLanguage();
	}

	protected String getNetType() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info == null ? "" : check(info.getTypeName());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 设备的标识(ANDROID_ID)，经 TalrozoUtil.checkLocalAddress 作为 uuid 上报
	 */
	@Override
	public String toString() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String check(String value) {
		return value == null ? "" : value;
	}
}
