package cn.talrozo;

/**
 * 积分回调，由接入的应用实现
 */
public interface TalrozoScoreOnListener {

	/**
	 * @param type
	 * 		Talrozo.ALL_SCORE, AWARD_SCORE, CONSUME_SCORE 或 DOWN_SCORE
	 * @param allscore
	 * 		用户当前的总积分
	 * @param score
	 * 		本次获得或花费的积分
	 */
	void talrozoScoreListener(int type, int allscore, int score, String unit, String appid, String appname);

	/**
	 * May be called from a worker thread, and with null when an exception has no message.
	 */
	void talrozoErrorListener(String msg);
}
