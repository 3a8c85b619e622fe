package zenvatia.util.net;

import java.net.ConnectException;

/**
 * Exception to throw when the socket is not yet connected.
 * 
 */
public class NotConnectedYetException extends ConnectException {

	public NotConnectedYetException() {
		super();
	}
	
	public NotConnectedYetException(String msg) {
		super(msg);
	}
}
