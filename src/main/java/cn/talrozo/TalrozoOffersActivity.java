/*
 * Shows the offer page in a full-screen WebView with a centred progress spinner and turns special
 * links from the page into native actions. TalrozoWebViewClient handles three kinds of link:
 * "talrozo:return" closes the screen, "talrozo:open" launches an installed app by package name,
 * and URLs containing "?a=download&" yield a JSON ad description that starts a
 * TalrozoDownloadTask. That task shares this activity's TalrozoCheckPage. The static showTips list
 * lets other code queue messages, which are toasted and cleared on the next onResume.
 */
package cn.talrozo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalrozoOffersActivity extends Activity {
	
	/**
	 * Intent extra key under which the caller passes the URL to load.
	 */
	protected final static String Talrozo_OFFER_URL = "Talrozo_offer_url";
	private WebView webView;
	private ProgressBar progressBar ;
	private Activity mActivity;
	private TalrozoCheckPage talrozoCheckPage ;
	private  String offersURL;
	/**
	 * Static, so it is shared across instances and with static callers; addShowTips creates it on
	 * first use.
	 */
	public static ArrayList<String> showTips = null; 

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mActivity = this;

		offersURL = getIntent().getStringExtra(Talrozo_OFFER_URL);

		ActivityManager am = (ActivityManager) super.getSystemService(ACTIVITY_SERVICE);
		talrozoCheckPage = new TalrozoCheckPage(mActivity,am);

		// webview start
		RelativeLayout layout = new RelativeLayout(this);
		webView = new WebView(this);
		webView.setWebViewClient(new TalrozoWebViewClient());
		WebSettings setting = webView.getSettings();
	        setting.setJavaScriptEnabled(true);  
	        setting.setAllowFileAccess(true);  
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setFocusable(true);
		webView.clearCache(true);

		/** progressBar start */
		progressBar = new ProgressBar(this);
		progressBar.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams paras = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paras.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(paras);
		// The WebView is added first and the spinner second, so the spinner draws on top.
		layout.addView(webView, RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layout.addView(progressBar);

		this.setContentView(layout);
		TalrozoLog.v("offers", offersURL);
		webView.loadUrl(offersURL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the offer URL on every resume, including the first one right after onCreate, so
		// the page is refreshed when the user comes back from another app.
		if (offersURL != null && webView != null) {
			webView.loadUrl(offersURL);
		}
		// Stops the page check whenever this screen returns to the foreground.
		if(talrozoCheckPage!=null){
			talrozoCheckPage.stop();
		}
		
		showTips();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.clearCache(true);
			webView.destroyDrawingCache();
			webView.destroy();
		}
		if(talrozoCheckPage!=null){
			talrozoCheckPage.stop();
		}
	}

	class TalrozoWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();
			TalrozoLog.v("onPageStarted", url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			progressBar.bringToFront();
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			TalrozoLog.v("shouldOverrideUrlLoading", url);

			// Only an exact match closes the screen; any longer URL falls through to the later
			// checks.
			if (url.equals("talrozo:return")) {
				finish();
				return true;
			}

			if (url.contains("talrozo:open")) {
				try {
					// For "talrozo:open:com.example.app", splitting on ":" gives
					// ["talrozo","open","com.example.app"], so index 2 is the package. A missing
					// segment throws, the exception is caught, and the link is still consumed.
					String[] arrUrl = url.split(":");
					String packageName = arrUrl[2];
					if (!TalrozoUtil.openApp(TalrozoOffersActivity.this, packageName)) {
						// Tells the user the app is not installed.
						Toast.makeText(mActivity, "该应用不存在", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			if(url.contains("?a=download&")){
				Map<String, String> urls = TalrozoUtil.paramURL(url);
				TalrozoAdvs p = new TalrozoAdvs();
				String data = "";
				try {
					// The data query parameter is URL-decoded as UTF-8 and then parsed as JSON. If
					// either step fails, it is printed and the remaining fields keep their
					// defaults, with downurl staying "".
					data = URLDecoder.decode(urls.get("data"), "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String downurl = "";
				JSONObject json;
				try {
					json = new JSONObject(data);
					p.setAid(json.optString("advid"));
					p.setAppname(json.optString("advname"));
					p.setPackageName(json.optString("package"));
					p.setToken(json.optString("token"));
					p.setComplete_require(json.optString("comrequire"));
					p.setComplete_page(json.optString("compage"));
					downurl = json.optString("download");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The ad id is parsed to an int for the task. Returning true stops the WebView
				// from loading the download link itself.
				new TalrozoDownloadTask(TalrozoOffersActivity.this,Integer.parseInt(p.getAid()),p,talrozoCheckPage).execute(downurl);
	            return true;
	        }
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when there is no earlier page does the
		// default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Any failure while queueing is silently swallowed.
	 */
	protected static void addShowTips(String tips) {
		try {
			if(showTips==null){
				showTips = new ArrayList<String>();
			}
			showTips.add(tips);
		} catch (Throwable e) {
		}
	}
	
	private void showTips(){
		if(showTips==null||showTips.isEmpty()){
			return;
		}
		try {
			// Each queued tip gets its own short toast, then the list is emptied so every tip
			// shows only once.
			for(int i=0;i<showTips.size();i++){
				Toast.makeText(TalrozoOffersActivity.this, showTips.get(i), Toast.LENGTH_SHORT).show();
			}
			showTips.clear();
		} catch (Throwable e) {
		}
	}
	

}
