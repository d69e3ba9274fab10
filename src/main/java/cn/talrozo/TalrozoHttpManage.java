/*
 * Posts form-encoded parameters to the server address plus an endpoint name and returns the
 * response body as UTF-8 text. asynRequest runs the post on a new thread and hands the answer to
 * TalrozoFilterUtil with a flag, the start time in milliseconds, which it also returns to its
 * caller. synRequest posts on the caller's thread and passes failures up. Both go through request,
 * which throws TalrozoConnectionException for a non-200 status or any other error. serverUrl is
 * static and read at each call, so changing it redirects every later request.
 */
package cn.talrozo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

class TalrozoHttpManage {

	/**
	 * 积分墙服务器的地址，默认为本机上的替身服务器
	 */
	protected static String serverUrl = "http://localhost:8787/";

	private static TalrozoHttpManage instance = null;

	/**
	 * Synchronized, so threads calling at once get the same lazily created instance.
	 */
	protected static synchronized TalrozoHttpManage getInstance(Context context) {
		if (instance == null) {
			instance = new TalrozoHttpManage();
		}
		return instance;
	}

	/**
	 * 在自己的线程上请求，结果交给 TalrozoFilterUtil
	 */
	protected long asynRequest(final Context context, final String name, final LinkedHashMap<String, Object> params) {
		final long flag = System.currentTimeMillis();
		final String url = serverUrl + name;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = request(url, params);
					TalrozoFilterUtil.filterReceiveHttp(context, url, result, flag);
				} catch (TalrozoConnectionException e) {
					TalrozoLog.v("talrozo", url + " " + e.getMessage());
				}
			}
		}).start();
		return flag;
	}

	protected String synRequest(Context context, String name, LinkedHashMap<String, Object> params, long time) throws TalrozoConnectionException {
		return request(serverUrl + name, params);
	}

	private String request(String url, LinkedHashMap<String, Object> params) throws TalrozoConnectionException {
		HttpURLConnection connect = null;
		try {
			StringBuilder body = new StringBuilder();
			// Parameters go out in the map's insertion order, and a null value is sent empty:
			// {uid=null, n=1} becomes uid=&n=1.
			for (Map.Entry<String, Object> param : params.entrySet()) {
				if (body.length() > 0) {
					body.append("&");
				}
				Object value = param.getValue();
				body.append(URLEncoder.encode(param.getKey(), "utf-8")).append("=")
						.append(URLEncoder.encode(value == null ? "" : value.toString(), "utf-8"));
			}
			connect = (HttpURLConnection) new URL(url).openConnection();
			connect.setConnectTimeout(15000);
			connect.setReadTimeout(15000);
			connect.setDoOutput(true);
			connect.setRequestMethod("POST");
			connect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream output = connect.getOutputStream();
			output.write(body.toString().getBytes("utf-8"));
			output.close();
			// Checked before getInputStream, which throws for error statuses; the status code is
			// passed into the exception.
			if (connect.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new TalrozoConnectionException(connect.getResponseCode());
			}
			InputStream input = connect.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] data = new byte[4096];
			int count;
			while ((count = input.read(data)) != -1) {
				result.write(data, 0, count);
			}
			input.close();
			String answer = result.toString("utf-8");
			TalrozoLog.v(url, answer);
			return answer;
		} catch (TalrozoConnectionException e) {
			throw e;
		} catch (Exception e) {
			throw new TalrozoConnectionException(url, e);
		} finally {
			if (connect != null) {
				connect.disconnect();
			}
		}
	}
}
