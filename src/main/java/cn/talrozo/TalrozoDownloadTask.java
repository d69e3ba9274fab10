/*
 * Handles one offer end to end. If the package is missing, it downloads the APK from the URL given
 * to execute into external storage, shows a progress notification and launches the installer. If
 * the package is already installed, it goes straight to opening it. It then opens the app, may
 * start TalrozoCheckPage, and polls until the app is running, and the required page has been seen,
 * before calling Talrozo.adComplete once. Every step after the download is sequenced by delayed
 * messages on mHandler.
 */
package cn.talrozo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class TalrozoDownloadTask extends AsyncTask<String, Long, String> { 
	
	private final int MSG_UPDATE_PROGRESS = 1;
	private final int MSG_OPEN = 2;
	private final int MSG_INSTALLED = 3;
	private final int MSG_SHOW = 4;
	
	/**
	 * Delay in milliseconds between progress refreshes, also used before the requirement toast.
	 */
	private final int UPDATE_TIME = 1500;
	
	private Context mContext;
	private PendingIntent pendingIntent;
    private Notification notification;
    private NotificationManager mNotificationManager;
    
    /**
     * Id cancelled when the download ends; progressUpdate itself posts under id 0, which
     * clearNotification cancels.
     */
    private int noticeID = 0;
    
    private TalrozoAdvs advs;
    
    private int check_install_count = 0;
    
    /**
     * Set after adComplete so completion is reported once, even if another MSG_INSTALLED is still
     * queued.
     */
    private boolean isconnect = false;
    
    private TalrozoCheckPage talrozoCheckPage;
    
	private boolean isDownloading;
	public boolean isDownloading() {
		return isDownloading;
	}
	
	private long lengthOfFile;
	private long curTotal;

	@Override  
    protected void onPreExecute() {  
        super.onPreExecute();
        isDownloading = true;
    }  
	
	public TalrozoDownloadTask(Context context, int randomID, final TalrozoAdvs advs, TalrozoCheckPage talrozoCheckPage){
		this.mContext = context;
		isDownloading = false;
		this.noticeID = randomID;
		this.talrozoCheckPage = talrozoCheckPage;
		this.advs = advs;
		// When the app is already installed, mNotificationManager stays null, so onPostExecute
		// skips the installer step.
		if (!TalrozoUtil.checkInstalled(mContext, advs.getPackageName())){
			// URL-decodes the name and adds .apk when it is missing. For example, My%20Game
			// becomes My Game.apk.
			if (advs.getAppname().equals("") || !advs.getAppname().endsWith(".apk")) {
				advs.setAppname(URLDecoder.decode(advs.getAppname()) +".apk");
			}
			
	    	mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// An empty Intent serves as the notification's content action.
			pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
			String tickerText = "开始下载 " + advs.getAppname();
			int icon = android.R.drawable.stat_sys_download;
			notification = new Notification(icon, tickerText, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.defaults = Notification.DEFAULT_LIGHTS;
			notification.ledARGB = 0xff0000ff;
			notification.ledOnMS = 5000;
				
			Toast.makeText(mContext, tickerText, Toast.LENGTH_SHORT).show();
		}else{
			mHandler.sendEmptyMessage(MSG_OPEN);
		}
	}
	
	@Override  
    protected String doInBackground(String... params) {  
		String sdDir = getSDPath();
		String filePath = sdDir + "/" + advs.getAppname();
		
		HttpURLConnection connect = null;
        InputStream input = null;  
        OutputStream output = null;  
		try {   
			URL url = new URL(params[0]);
			connect = (HttpURLConnection) url.openConnection();
			// Total size in bytes, or -1 when the server does not send a length.
			lengthOfFile = connect.getContentLength();
			input = new BufferedInputStream(connect.getInputStream()); 
			output = new FileOutputStream(filePath);
			byte data[] = new byte[4096];  
	        curTotal = 0;
	        // This single publishProgress starts the timed refresh loop. handleUpdateProgress then
	        // reads curTotal directly rather than receiving further progress values.
	        publishProgress(curTotal);
	        int count;  
	        while ((count = input.read(data)) != -1) {
            	curTotal += count;  
                output.write(data , 0 , count);  
            }  
	          
            output.flush();  
        } catch (Exception e) {  
        	e.printStackTrace();
            // A null result tells onPostExecute to show the failure toast instead of the
            // installer.
            filePath = null;
        }finally {
            try {  
                if (output != null) {
                	output.close();  
                }
                if (input != null) {
                	input.close();  
                }  
            } catch (Exception e) {  
                e.printStackTrace();
            }  
        }
		return filePath;
	}
	
	@Override  
    protected void onProgressUpdate(Long... progress) {
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, UPDATE_TIME); 
	}
	 
	@Override  
    protected void onPostExecute(String result) {
		if(mNotificationManager != null){
			mHandler.removeMessages(MSG_UPDATE_PROGRESS);
			mNotificationManager.cancel(noticeID);
			clearNotification();
			
			if(result != null && !result.equals("")){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse("file://" + result), "application/vnd.android.package-archive");
				mContext.startActivity(i); 
				// The first install check runs 30 s after the installer opens. MSG_OPEN then
				// retries every 2 s until the package is installed.
				mHandler.sendEmptyMessageDelayed(MSG_OPEN, 30 * 1000);
			}else{
				Toast.makeText(mContext, "下载失败，请稍后再试", Toast.LENGTH_LONG).show();
			}
		}
		isDownloading = false;
    }
	
	private boolean progressUpdate() {
		String contentTitle = advs.getAppname().replace(".apk", "");
		// Example: 2,500,000 of 5,000,000 bytes gives 0.5, which is shown as 50%.
		double pro1 = (double)curTotal/lengthOfFile;
		int pro = (int) (pro1*100);
		String contentText = "正在下载 " + String.valueOf(pro) + "%";
		if (notification != null) {
			notification.setLatestEventInfo(mContext, contentTitle, contentText, pendingIntent);
			mNotificationManager.notify(0, notification);
		}
		// Returns true once every byte has arrived, which ends the refresh loop.
		return curTotal >=lengthOfFile;
	}
	
	private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }
	
	private void handleUpdateProgress() {
		boolean isFinish = progressUpdate();
		if (!isFinish) {
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, UPDATE_TIME);
		}else{
			clearNotification();
			mHandler.removeMessages(MSG_UPDATE_PROGRESS);
			if(mNotificationManager != null){
				mNotificationManager.cancel(noticeID);
			}
		}
	}
	
	

	@SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				handleUpdateProgress();
				break;
			case MSG_OPEN:
				if(TalrozoUtil.checkInstalled(mContext, advs.getPackageName())){
					if(TalrozoUtil.openApp(mContext, advs.getPackageName())){
						if(!TalrozoUtil.isNull(advs.getComplete_page())){
		                	if(talrozoCheckPage != null){
		                		talrozoCheckPage.start(advs.getComplete_page());
		                	}
	                	}
					}
					Message msg1 = new Message();
					msg1.what = MSG_SHOW;
					msg1.obj = advs.getComplete_require();
					mHandler.sendMessageDelayed(msg1, UPDATE_TIME);
					
					// After 2 minutes, starts checking whether the opened app is running.
					mHandler.sendEmptyMessageDelayed(MSG_INSTALLED, 2*60*1000);
					mHandler.removeMessages(MSG_OPEN);
				}else{
					mHandler.sendEmptyMessageDelayed(MSG_OPEN, 2*1000);
				}
				break;
			case MSG_INSTALLED:
				// Each check increments the counter. Retries while the app is not running stop
				// after the 50th check, 245 s after the first. Retries while the page is still
				// missing are not bounded by this counter.
				check_install_count ++;
				if(TalrozoUtil.checkRunning(mContext, advs.getPackageName()) && !isconnect){
					if(!TalrozoUtil.isNull(advs.getComplete_page())){
	                	String page = TalrozoSharedPreferenceUtil.getInstance(mContext).getString("exp_page");
	                    if (!page.contains(advs.getComplete_page())) {
	                    	mHandler.sendEmptyMessageDelayed(MSG_INSTALLED, 5*1000);
	                    	break;
						}
	                }
					Talrozo.getInstance(mContext).adComplete(mContext, advs.getAid(), advs.getToken(), advs.getExpcount());
					mHandler.removeMessages(MSG_INSTALLED);
					isconnect = true;
				}else{
					if (check_install_count < 50) {
						mHandler.sendEmptyMessageDelayed(MSG_INSTALLED, 5*1000);
					}
				}
				break;
			case MSG_SHOW:
				Toast.makeText(mContext,String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			} 
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Returns null when external storage is not mounted.
	 */
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		if (sdDir == null) {
			return null;
		}
		return sdDir.toString();
	}
}
