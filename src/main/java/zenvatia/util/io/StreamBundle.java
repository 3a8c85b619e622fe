package zenvatia.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

/**
 * A generic bundle of two streams.
 * <p>
 * Given the symmetry of implementing sockets, pipes, and multiplexed streams
 * it was attractive to attempt to maximize code reuse and minimize support
 * headaches.
 * <p>
 * The key to the plan was to find common elements between the transport types.
 * To simplify the implementation of the streams, an abstract StreamBundle is
 * employed.  Clients exchange data on this object in order to send and
 * receive data on an appropriate set of streams.
 */
public class StreamBundle {
    static public int BUFFER_SIZE = 50000;

    private long createTime;

    /**
     * Create a buffered stream bundle wrapped around the two streams.
     */
    public StreamBundle(InputStream anInputStream, OutputStream anOutputStream)
    {
	this(anInputStream, anOutputStream, true);
    }

    /**
     * Create a stream bundle wrapped around a socket with buffering.
     */
    public StreamBundle(Socket aSocket) throws IOException {
	this(aSocket.getInputStream(), aSocket.getOutputStream());
	myContext = new SocketContextMap(aSocket);
    }

    /**
     * Create a stream bundle wrapped around the two streams.
     */
    public StreamBundle(InputStream anInputStream, OutputStream anOutputStream,
			boolean isBuffered)
    {
	createTime = System.currentTimeMillis();

	if (isBuffered) {
	    // Buffered streams so use the given buffer size.
	    myInputStream = new BufferedInputStream(anInputStream, BUFFER_SIZE);
	    myOutputStream = new BufferedOutputStream(anOutputStream, BUFFER_SIZE);
	}
	else {
	    myInputStream = anInputStream;
	    myOutputStream = anOutputStream;
	}
    }

    /**
     * Create an empty bundle.
     */
    public StreamBundle() {
	createTime = System.currentTimeMillis();
    }

    public long getCreateTime() {
	return createTime;
    }

    public InputStream getInputStream() {
	return myInputStream;
    }

    public OutputStream getOutputStream() {
	return myOutputStream;
    }

    public Map getContext() {
	return myContext;
    }

    public void setInputStream(InputStream anInputStream) {
	myInputStream = anInputStream;
    }

    public void setOutputStream(OutputStream anOutputStream) {
	myOutputStream = anOutputStream;
    }

    public void close() throws IOException {
	close(false);
    }

    public void close(boolean timeout) throws IOException {
	this.timeout = timeout;
 	getOutputStream().close();
	getInputStream().close();
    }

    public boolean isTimeout() {
	return timeout;
    }

    // The streams themselves
    private InputStream myInputStream;
    private OutputStream myOutputStream;

    private Map myContext = null;

    private boolean timeout = false;
}
