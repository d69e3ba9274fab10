/*
 * Static helpers that read device and package state through a Context, turning absent values into
 * "" or false. getUid reads the server_uid preference, so it stays "" until something stores that
 * key.
 */
package cn.talrozo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TalrozoUtil {

	/**
	 * 服务器分配的 uid，未初始化时为 ""
	 */
	protected static String getUid(Context context) {
		return TalrozoSharedPreferenceUtil.getInstance(context).getString("server_uid");
	}

	/**
	 * 设备标识，没有时为 ""
	 */
	protected static String checkLocalAddress(String address) {
		// isNull also counts blank text and the literal text null as absent: "  " and "null" both
		// give "".
		return isNull(address) ? "" : address;
	}

	/**
	 * 设备序列号，设备不提供时为 ""
	 */
	protected static String getIMMI() {
		// Build.SERIAL holds Build.UNKNOWN ("unknown") when the device does not expose it.
		return Build.UNKNOWN.equals(Build.SERIAL) ? "" : Build.SERIAL;
	}

	/**
	 * 用户安装的应用，包名以逗号分隔
	 */
	protected static String getAppInfo(Context context) {
		StringBuilder apps = new StringBuilder();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : packages) {
			// Skips system packages and keeps any package without applicationInfo; the result
			// looks like "com.a,com.b", or "" when nothing is left.
			if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			if (apps.length() > 0) {
				apps.append(",");
			}
			apps.append(info.packageName);
		}
		return apps.toString();
	}

	protected static boolean openApp(Context context, String packageName) {
		// null when the package is absent or has no launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return false;
		}
		// NEW_TASK lets a context that is not an activity start the app.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}

	/**
	 * 链接的参数，值不解码
	 */
	protected static Map<String, String> paramURL(String url) {
		Map<String, String> params = new HashMap<String, String>();
		// Splits at the first '=' of each pair, so a=b=c gives a -> b=c. Pairs with no '=' or an
		// empty key are dropped, and a repeated key keeps its last value; "h?x=1&y&=2&x=3" gives
		// {x=3}.
		int start = url.indexOf('?');
		if (start < 0) {
			return params;
		}
		for (String pair : url.substring(start + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	protected static boolean checkInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected static boolean isNull(String s) {
		return s == null || "".equals(s.trim()) || "null".equals(s);
	}

	protected static boolean checkRunning(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares process names, which match the package name for an app's default process.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (packageName.equals(process.processName)) {
					return true;
				}
			}
		}
		return false;
	}
}
