/*
 * Wraps another exception, reachable only through getException, because the constructor passes no
 * message or cause to super.
 */
package zenvatia.util.io.rpc;

public class RPCException extends Exception {

    private Exception myException;

    RPCException(Exception anException) {
        super();
        myException = anException;
    }

    public Exception getException() {
    	return myException;
    }
}
