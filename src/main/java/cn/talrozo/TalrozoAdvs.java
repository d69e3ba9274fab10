/*
 * Holds one offer's data: app name, package, ad id, token, expcount, exp and completion fields.
 * TalrozoDownloadTask reads these to download, open and report the offer.
 */
package cn.talrozo;

class TalrozoAdvs {
	
	private int exp;
	private String appname;
	private String packageName;
	private String aid;
	private String token;
	private String expcount;
	private int complete_all;
	/**
	 * complete_require is shown as a toast after the app opens. complete_page is the activity
	 * class name that TalrozoCheckPage waits for.
	 */
	private String complete_require;
	private String complete_page;
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	protected String getAid() {
		return aid;
	}
	protected void setAid(String aid) {
		this.aid = aid;
	}
	protected String getPackageName() {
		return packageName;
	}
	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	protected String getAppname() {
		return appname;
	}
	/**
	 * TalrozoDownloadTask rewrites this to a file name ending in .apk before downloading.
	 */
	protected void setAppname(String appname) {
		this.appname = appname;
	}
	public String getExpcount() {
		return expcount;
	}
	public void setExpcount(String expcount) {
		this.expcount = expcount;
	}
	public int getExp() {
		return exp;
	}
	public void setExp(int exp) {
		this.exp = exp;
	}
	public int getComplete_all() {
		return complete_all;
	}
	public void setComplete_all(int complete_all) {
		this.complete_all = complete_all;
	}
	public String getComplete_require() {
		return complete_require;
	}
	public void setComplete_require(String complete_require) {
		this.complete_require = complete_require;
	}
	public String getComplete_page() {
		return complete_page;
	}
	public void setComplete_page(String complete_page) {
		this.complete_page = complete_page;
	}
	
	
}
