package zenvatia.util.net;

import java.io.IOException;
import java.net.Socket;

import zenvatia.util.debug.Debug;

/** Handles a connect() on another thread so we can time it out if it doesn't come fast enough. */
abstract class SocketConnector implements Runnable {

    protected boolean connected = false;
    protected boolean abort = false;
    protected Socket s = null;
    protected IOException connectException = null;
    
    /** Implemented by children to return a connected Socket instance.*/
    abstract protected Socket connect() throws IOException;
    
    /** 
     * Returns a connected socket. 
     * @return a connected socket. 
     * @throws IOException
     */
    public synchronized Socket getConnectedSocket() throws IOException {
        if (isConnected())
            return s;
        else if (isException())
            throw connectException;
        else
            throw new NotConnectedYetException("socket is not yet connected.");
    }

    public void run() {
        try {
            s = this.connect(); 
        } catch (IOException ioe) {
            // save the exception to be plucked by getConnectedSocket()
            connectException = ioe;
            if (Debug.isActive())
                Debug.println(new StringBuffer("SocketConnector.run: ")
                                .append("connect() threw: ")
                                .append(ioe).toString());
        }

        synchronized (this) {
            // mark the connection complete
            if (connectException == null)
                connected = true;
                
            // abort the connect if abortConnect() was called meanwhile
            if (abort)
                abortConnect();
            else
                notifyAll();
        }
    }
    /** Abort this connection attempt. */
    public synchronized void abortConnect() {
        abort = true;
        if (isConnected()) // boom, we're connected, close the socket. 
            try { s.close(); } catch (IOException ioe) { /* ignored */ }
    }

    /** Returns true if the socket is connected. */
    public synchronized boolean isConnected() { return connected; }

    /** Returns true if an io exception was thrown while attempting the connection. */
    public synchronized boolean isException() { return connectException != null; }
}
