package zenvatia.util.io.mux;

import zenvatia.util.io.StreamBundle;

/**
 * A listener interface applied to the MuxTransportManager by the
 * MuxTransportServer and MuxTransportClient to route behavior response.
 */
public interface MuxTransportListener {

    /**
     * Invoked when the transport fails.
     *
     * @param aManager The transport encountering the error.
     * @param theException The exception which caused the failure.
     */
    public void transportFailure(MuxTransportManager aManager, Exception theException);

    /**
     * Invoked when the a new stream session has been activated.
     *
     * @param aManager The manager on which the stream resides.
     * @param aStream The new stream.
     */
    public void streamOpen(MuxTransportManager aManager, StreamBundle aStream);

    /**
     * Invoked when a stream has been closed.
     *
     * @param aManager The manager on which the stream resides.
     * @param aStream The closed stream.
     */
    public void streamClose(MuxTransportManager aManager, StreamBundle aStream);

    /**
     * Invoked when the client side is requesting that the socket be shut down.
     */
    public void socketShutdown(MuxTransportManager aManager);
}
