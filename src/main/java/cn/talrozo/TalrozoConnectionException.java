/*
 * Checked exception for connection failures. It carries a message, a numeric code turned into its
 * decimal text, a cause, or a mix of these.
 */
package cn.talrozo;

public class TalrozoConnectionException extends Exception {
	
	private static final long serialVersionUID = -954955657232341345L;

	public TalrozoConnectionException(String msg) {
		super(msg);
	}

	public TalrozoConnectionException(int code) {
		super(String.valueOf(code));
	}
	
	public TalrozoConnectionException(Exception e){
		super(e);
	}
	
	public TalrozoConnectionException(String msg, Exception e) {
		super(msg, e);
	} 

	public TalrozoConnectionException(int code, Throwable e) {
		super(String.valueOf(code), e);
	} 

}
