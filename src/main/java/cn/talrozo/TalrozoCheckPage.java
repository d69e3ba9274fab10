/*
 * Polls which activity is on top of the foreground task until it matches a target class name. On a
 * match it shows a toast, appends the page to the exp_page preference and stops polling.
 * TalrozoDownloadTask starts the check and later looks for the page in exp_page before reporting
 * completion. Polling runs as messages on mHandler: code 1 reads the top activity and code 2
 * compares it.
 */
package cn.talrozo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.List;

public class TalrozoCheckPage {
	
	private Activity activity;
	private ActivityManager activityManager = null;
	private List<ActivityManager.RunningTaskInfo> allTaskInfo ;
	private String page ;
	
	public TalrozoCheckPage(Activity activity,ActivityManager am) {
		this.activity = activity;
		activityManager = am;
	}
	
	private void listActivity() {
        // getRunningTasks(1) returns at most the foreground task; get(0) needs the list to be
        // non-empty.
        allTaskInfo = activityManager.getRunningTasks(1);
        ComponentName cn = allTaskInfo.get(0).topActivity;
        String activityName = cn.getClassName();
        if (activityName != null)
        {
        	Message msg = new Message();
    		msg.what =2;
    		msg.obj = activityName;
    		mHandler.sendMessage(msg);
        }
    }
	
	public void stop(){
		mHandler.removeMessages(1);
		mHandler.removeMessages(2);
	}
	
	/**
	 * The first check runs after 1.5 s; each miss schedules another check 3 s later, until a match
	 * or stop.
	 */
	public void start(String page){
		this.page = page;
		mHandler.sendEmptyMessageDelayed(1, 1500);
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1:
					listActivity();
					break;
				case 2:
					TalrozoLog.v("talrozo", page + "##############start check###########" + msg.obj);
					// Compares the full class name case-insensitively.
					if (String.valueOf(msg.obj).equalsIgnoreCase(page)) {
						Toast.makeText(activity, "再体验2分钟，即可获得奖励", Toast.LENGTH_LONG).show();
						String oldpage = TalrozoSharedPreferenceUtil.getInstance(activity).getString("exp_page");
						// The stored text is reset once it exceeds 1024 characters, so repeated
						// appends cannot grow it without limit.
						if (oldpage != null && oldpage.length() > 1024) {
							oldpage = "";
						}
						TalrozoSharedPreferenceUtil.getInstance(activity).putString("exp_page", oldpage + page);
						stop();
					}else{
						mHandler.sendEmptyMessageDelayed(1, 3000);
					}
					break;
				default:
					break;
				}
			super.handleMessage(msg);
		}
	};
}
