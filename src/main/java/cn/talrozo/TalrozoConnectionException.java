package cn.talrozo;

public class TalrozoConnectionException extends Exception {
	
	private static final long serialVersionUID = -954955657232341345L;

	public TalrozoConnectionException(String msg) {
		super(msg);
	}

	public TalrozoConnectionException(int msg) {
		super(String.valueOf(msg));
	}
	
	public TalrozoConnectionException(Exception e){
		super(e);
	}
	
	public TalrozoConnectionException(String msg, Exception e) {
		super(msg, e);
	} 

	public TalrozoConnectionException(int msg, Throwable e) {
		super(String.valueOf(msg), e);
	} 

}
