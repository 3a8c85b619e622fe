package zenvatia.util.io.mux;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;

import zenvatia.util.debug.Debug;
import zenvatia.util.io.IByteStreamArrayReceiver;
import zenvatia.util.io.StreamBundle;

/**
 * A stream bundle which is returned to a client, and represents one
 * bidirection data path in a multiplexed stream.
 * <p>
 * The 'useClose' flag indicates whether or not this stream will seemlessly
 * support multiple sends or must have streams closed between each send.
 * This flag is used by higher layers to handle datagram protocols.
 * <p>
 * Access to the low and high level streams through the getInputStream and
 * getInput (and similar output stream methods) generic and specialized methods
 * respectively.
 */
final class MuxStreamBundle extends StreamBundle
    implements IByteStreamArrayReceiver
{

    /**
     * Create a new stream bundle.
     */
    MuxStreamBundle(MuxTransportManager aManager) {
	super();

	setInputStream(new MuxInputStream(this));
	setOutputStream(new MuxOutputStream(this));

	myManager = aManager;
    }

    /**
     * Set the stream id for this bundle - should be set before any close events.
     */
    public void setStreamID(Long id) {
	streamID = id;
    }

    /**
     * Get the stream id for this bundle.
     */
    public Long getStreamID() {
	return streamID;
    }

    /**
     * Sets to indicate that the input and output streams must both be closed
     * before another session may occur between the two systems.
     *
     * @param useClose If true then client is required to close streams.
     */
    public void setDatagram(boolean useClose) {
        this.useClose = useClose;
    }

    /**
     * @return If true then client is required to close streams.
     */
    public boolean isDatagram() {
        return useClose;
    }

    /**
     * Closes this bundle and releases the underlying streams.
     * <p>
     * @exception IOException if an I/O error occurs.
     */
    public void close() throws IOException {
	try {
	    myManager.removeMuxStreamBundle(this);
	}
	catch ( SocketException se ) {
	    
            if(Debug.isActive()) {
                 Debug.println("Caught socketException, active client count is " +
                            myManager.getActiveClientCount());
            }

	    if ( myManager.getActiveClientCount() > 0 ) {
                // Pass the socket exception on while clients are still active
                se.fillInStackTrace();
		throw se;
            }
	    else {
               try {
                  getInput().internalClose();
                  getOutput().internalClose();
               }
               catch(IOException e) {
                   // ignore exceptions when closing the streams; there's nothing we can
                   // or can be done.
               }

            }
	}

	// Shut the streams down
	try {
	    getInput().internalClose();
	    getOutput().internalClose();
	}
	catch(IOException e) {
            // ignore exceptions when closing the streams; there's nothing we can
            // or can be done.
        }
    }

    /**
     * Accessor for the transport layer which owns this bundle.
     */
    MuxTransportManager getManager() {
	return myManager;
    }

    /**
     * Pass data to the receiving stream of this stream bundle - this is used
     * for high layer streams to send data up.
     */
    public void receiveStreamData(byte[] anArray) throws IOException {
	myManager.receiveStreamData(this, anArray);
    }

    public Map getContext() {
	return myManager.getTransportStreamBundle().getContext();
    }

    /**
     * Called by the multiplexing stream to indicate that the input stream
     * has been closed by the client.  Since all actions must be synch'd with
     * the transport, we relay the event.
     */
    void inputStreamClosed() throws IOException {
	myManager.closeRemoteOutputStream(this);
    }

    /**
     * Called by the multiplexinf output stream to indicate that the output
     * stream has been closed by the client.  Since all actions must be synch'd
     * with the transport, we forward the action.
     */
    void outputStreamClosed() throws IOException {
	myManager.closeRemoteInputStream(this);
    }

    /**
     * Send data up to the client.
     */
    void sendStreamData(byte[] anArray) {
	getInput().addData(anArray);
    }

    /**
     * Indicates upwards that the transport has failed.
     */
    void transportFailure() {
	// Give the 'we've failed' indication upwards
	closeInputStream();
	closeOutputStream();
    }

    /**
     * Closes the input stream part of the bundle - meant to indicate to the
     * client that the remote output stream has been closed.
     */
    void closeInputStream() {
	getInput().noMoreData();
    }

    /**
     * Closes the output section of the bundle.
     */
    void closeOutputStream() {
	getOutput().receiverIsClosed();
    }

    /**
     * Get the input stream.
     */
    private MuxInputStream getInput() {
	return (MuxInputStream)getInputStream();
    }

    /**
     * Get the output stream.
     */
    private MuxOutputStream getOutput() {
	return (MuxOutputStream)getOutputStream();
    }

    public String toString() {
	return "[MUXStream id="+streamID+"]";
    }

    // The transport layer
    private MuxTransportManager myManager = null;

    // The id of the stream
    private Long streamID = null;

    // Whether or not client is responsible for closing streams
    private boolean useClose = false;
}
