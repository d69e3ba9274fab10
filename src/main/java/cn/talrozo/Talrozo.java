/*
 * Runs a points-based offer wall. The first initTalrozo call stores the app id, creates a single
 * instance and registers the app with the server. showOffers opens the wall in
 * TalrozoOffersActivity. getTotalScore, consumeScore and awardScore each query the server on a new
 * thread and report through a TalrozoScoreOnListener. Each of these first checks that the static
 * instance exists, then waits in verifyInit for a uid. A JSON reply with status 200 goes to the
 * score callback; any other status goes to the error callback with errormsg. A download task
 * reports a finished offer through adComplete.
 */
package cn.talrozo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

public final class Talrozo {
    
    /**
     * Score type codes passed as the first argument of talrozoScoreListener, so one listener can
     * tell results apart: ALL_SCORE comes from getTotalScore, AWARD_SCORE from awardScore,
     * CONSUME_SCORE from consumeScore and DOWN_SCORE from adComplete.
     */
    public static final int ALL_SCORE = 1;
    public static final int AWARD_SCORE = 2;
    public static final int CONSUME_SCORE = 3;
    public static final int DOWN_SCORE = 4;
    
    /**
     * Message codes for offerHandler, which acts only on HANDLER_ERROR.
     */
    protected static final int HANDLER_ERROR = 10001;
    protected static final int HANDLER_SENOR = 10002;
    
    private Context context;
    /**
     * Single shared instance, set by initTalrozo or getInstance and cleared by release. Each score
     * method treats null here as not initialized.
     */
    private static Talrozo talrozo = null;
    
    /**
     * Set to true by TalrozoFilterUtil when an initapp reply has status 200. While it is false,
     * every construction of Talrozo sends initapp again.
     */
    protected static boolean hasInit = false;
    
    protected static String appID = "";
    protected static String channelID = "Talrozo";
    protected static final String libraryVersion = "3.0.1";
    protected static final String osType = "android";
    protected static final String resolution = "";
    
    private static String userid = "";
    
    /**
     * Stored by showOffers and read by adComplete, so completions go to whoever opened the wall
     * last; a later showOffers call replaces it.
     */
    public static TalrozoScoreOnListener offerScoreListener = null;

    /**
     * 初始化Yeeguo
     * @param context
     * 		The Activity context
     * @param appid
     * 		Talrozo App ID
     */
    public static void initTalrozo(Context context, String appid) {
        // Only the first call takes effect. Later calls, even with another appid, are ignored
        // until release clears the instance.
        if (talrozo == null) {
        	appID = appid;
        	talrozo = new Talrozo(context);
        }
    }
    
    /**
     * 初始化Yeeguo
     * @param context
     * 		The Activity context
     * @param appid
     * 		Talrozo App ID
     */
    public static void initTalrozo(Context context, String appid, String _userid) {
        if (talrozo == null) {
        	appID = appid;
        	userid = _userid;
        	// The id is saved under client_uid before construction because the constructor reads
        	// client_uid to pass to initApp. In the other order, the previously stored id would be
        	// sent.
        	TalrozoSharedPreferenceUtil.getInstance(context)
        					.putString("client_uid", userid);
        	talrozo = new Talrozo(context);
        }
    }
    
    private Talrozo(Context context){
    	this.context = context;
    	if (!hasInit) {
			TalrozoHttpRequest.initApp(context, channelID, 
					TalrozoSharedPreferenceUtil.getInstance(context).getString("client_uid"));
		}
    }
    
    /**
     * Unlike initTalrozo, this creates the instance without setting appID, so appID keeps whatever
     * value it already has.
     */
    public static Talrozo getInstance(Context context){
    	if (talrozo == null) {
			talrozo = new Talrozo(context);
		}
    	return talrozo;
    }
    
    /**
     * 如果你需要开发者模式调试此SDK，请设置为true，正式发布时请设置为false
     * @param enable
     */
    public static void enableLogging(boolean enable) {
    	TalrozoLog.enableLogging(enable);
    }
    
    /**
     * 目前不做任何处理
     */
    public static void setCurrentUserID(String _userID){
    }
    
    
    /**
     * 弹出赚取积分列表
     * @param context
     * 		The Activity context
     * @param _offerScoreListener
     * 		获取积分后的回调函数结果集
     */
    public static void showOffers(Context context, TalrozoScoreOnListener _offerScoreListener) {
    	// Stored before the activity starts so that adComplete, triggered later by a download
    	// task, can report to this listener.
    	offerScoreListener = _offerScoreListener;
		String url = TalrozoHttpRequest.showWallUrl(context, appID);
		Intent i = new Intent(context, TalrozoOffersActivity.class);
		i.putExtra(TalrozoOffersActivity.Talrozo_OFFER_URL, url);
		context.startActivity(i);
	}

   /**
    * Called by TalrozoDownloadTask once the offered app has run long enough. On success it reports
    * DOWN_SCORE with the total, the award, the unit and the app's id and name. On failure the
    * errormsg goes both to the listener and, through offerHandler, to TalrozoOffersActivity as a
    * tip.
    */
   protected void adComplete(final Context context ,final String adid, final String token, final String expcount){
    	if (talrozo == null) {
    		if (offerScoreListener != null) {
    			offerScoreListener.talrozoErrorListener("请初始化，Talrozo.initTalrozo() ");
			}
            return;
        }
    	// The request runs on a new thread, so every listener callback here arrives on that
    	// background thread.
    	new Thread(new Runnable() {
			@Override
			public void run() {
		    	// verifyInit waits up to about 15 seconds for a uid and returns false if none
		    	// appears.
		    	if(!verifyInit(context)){
		    		if (offerScoreListener != null) {
		    			offerScoreListener.talrozoErrorListener("网络链接失败...");
					}
		    	}
				try {
			        String result = TalrozoHttpRequest.adcomplete(context, adid, token, expcount);
			        // A null or empty reply produces no callback at all.
			        if (result != null && !"".equals(result)) {
			        	JSONObject json = new JSONObject(result);
				        if (json.optInt("status") == 200) {
				        	int allscore = json.optInt("totalscore");
				        	int award = json.optInt("award");
				        	String unit = json.optString("unit");
				        	String appid = json.optString("appid");
				        	String appname = json.optString("appname");
				        	if (offerScoreListener != null) {
				        		offerScoreListener.talrozoScoreListener(DOWN_SCORE, allscore, award, unit, appid, appname);
							}
						}else{
							if (offerScoreListener != null) {
								offerScoreListener.talrozoErrorListener(json.optString("errormsg"));
							}
							// Posting to offerHandler moves the tip display onto the thread that
							// created the handler instead of this worker thread.
							Message msg = new Message();
							msg.what = HANDLER_ERROR;
							msg.obj = json.optString("errormsg");
							offerHandler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					if (offerScoreListener != null) {
						offerScoreListener.talrozoErrorListener(e.getMessage());
					}
				}
				
			}
		}).start();
    }
    
    /**
     * 获取当前玩家累积积分
     * @param context
     * 		The Activity context
     * @param listener
     * 		获取积分后的回调函数结果集
     */
    public static void getTotalScore(final Context context , final TalrozoScoreOnListener listener){
    	// listener must be non-null, because it is called here and in the worker without a check.
    	if (talrozo == null) {
			listener.talrozoErrorListener("请初始化，Talrozo.initTalrozo() ");
            return;
        }
    	new Thread(new Runnable() {
			@Override
			public void run() {
				if(!verifyInit(context)){
					listener.talrozoErrorListener("网络链接失败...");
		    	}
				try {
					String result = TalrozoHttpRequest.totalscore(context);
			        if (result != null && !"".equals(result)) {
			        	JSONObject json = new JSONObject(result);
				        if (json.optInt("status") == 200) {
				        	int allscore = json.optInt("totalscore");
				        	String unit = json.optString("unit");
							// The award slot is 0 and the app id and name are empty, because a
							// total carries none of them.
							listener.talrozoScoreListener(ALL_SCORE, allscore, 0, unit, "", "");
						}else{
							listener.talrozoErrorListener(json.optString("errormsg"));
						}
			        }
				} catch (Exception e) {
					listener.talrozoErrorListener(e.getMessage());
				}
			}
		}).start();
    }
    
    /**
     * 当玩家花费积分时调用，可以记录玩家花费过的积分
     *
     * @param context
     *           The Activity context
     * @param amount
     *           花费的积分
     * @param listener
     *           回调
     */
    public static void consumeScore(final Context context, final int amount, final TalrozoScoreOnListener listener) {
        if (talrozo == null) {
            listener.talrozoErrorListener("请初始化，Talrozo.initTalrozo() ");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!verifyInit(context)){
                    listener.talrozoErrorListener("网络链接失败...");
                }
                try {
                    String result = TalrozoHttpRequest.consumescore(context, amount);
                    if (result != null && !"".equals(result)) {
                    	JSONObject json = new JSONObject(result);
                        if (json.optInt("status") == 200) {
                        	int allscore = json.optInt("totalscore");
                        	String unit = json.optString("unit");
                        	// The amount the server reports as spent is passed in the award slot
                        	// of the callback.
                        	int consume = json.optInt("consume");
                            listener.talrozoScoreListener(CONSUME_SCORE, allscore, consume, unit, "", "");
                        }else{
                        	listener.talrozoErrorListener(json.optString("errormsg"));
                        }
                    }
                } catch (Exception e) {
                	listener.talrozoErrorListener(e.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * 赠送用户积分
     *
     * @param context
     *           The Activity context
     * @param amount
     *           获取的积分
     * @param listener
     *           回调
     */
    public static void awardScore(final Context context, final int amount, final TalrozoScoreOnListener listener) {
        if (talrozo == null) {
        	listener.talrozoErrorListener("请初始化，Talrozo.initTalrozo() ");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!verifyInit(context)){
                    listener.talrozoErrorListener("网络链接失败...");
                }
                try {
                    String result = TalrozoHttpRequest.awardscore(context, amount);
                    if (result != null && !"".equals(result)) {
                    	JSONObject json = new JSONObject(result);
                        if (json.optInt("status") == 200) {
                        	int allscore = json.optInt("totalscore");
                        	String unit = json.optString("unit");
                        	// The server's award figure goes in the award slot; allscore is the
                        	// new total.
                        	int award = json.optInt("award");
                            listener.talrozoScoreListener(AWARD_SCORE, allscore, award, unit, "", "");
                        }else{
                        	listener.talrozoErrorListener(json.optString("errormsg"));
                        }
                    }
                } catch (Exception e) {
                	listener.talrozoErrorListener(e.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * 释放yeeguo资源
     */
    public void release() {
    	// Clears the instance so the next initTalrozo call runs fully. hasInit is left unchanged,
    	// so initapp is not resent if it already succeeded.
    	talrozo = null;
    }
    
    /**
     * Polls TalrozoUtil.getUid once a second, at most 15 times, while it is empty; an interrupted
     * sleep still counts as a poll. On the ninth poll it re-sends initapp if the uid is still
     * empty, or returns true at once. Example: a uid appears after 3 s, the loop ends at times 3
     * and the method returns true. If no uid ever appears, it sleeps about 15 s and returns false.
     */
    private static boolean verifyInit(final Context context){
    	int times = 0;
    	while ("".equals(TalrozoUtil.getUid(context)) && times < 15) {
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		times++;
    		if (times == 9) {
    			if("".equals(TalrozoUtil.getUid(context))){
    				TalrozoHttpRequest.initApp(context, channelID, 
    						TalrozoSharedPreferenceUtil.getInstance(context).getString("client_uid"));
        		}else{
        			return true;
        		}
			}
		}
    	if(!"".equals(TalrozoUtil.getUid(context))){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs Talrozo. It
     * forwards error text to TalrozoOffersActivity.addShowTips.
     */
    @SuppressLint("HandlerLeak")
	private Handler offerHandler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
        switch(msg.what)
        {
             case HANDLER_ERROR:
            	 // Appending "" turns msg.obj into text, so a null becomes "null".
            	 TalrozoOffersActivity.addShowTips(msg.obj + "");
                  break;
             default:
                  break;
           }
       }
    };
}
