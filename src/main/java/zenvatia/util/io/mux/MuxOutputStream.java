package zenvatia.util.io.mux;

import java.io.IOException;

import zenvatia.util.io.FlushingByteArrayOutputStream;

/**
 * A private class which extends the FlushingByteArrayOutputStream to record
 * a close and notify the parent multiplexing bundle of the close.
 */
final class MuxOutputStream extends FlushingByteArrayOutputStream {

    /**
     * Create a multiplexing output stream.
     */
    public MuxOutputStream(MuxStreamBundle aBundle) {
	super(aBundle);
	myBundle = aBundle;
    }

    /**
     * Called by client to close the stream.  Operation is blocked so updates
     * are propogated to the underlying multiplexing layer.
     */
    synchronized public void close() throws IOException {
	internalClose();
	myBundle.outputStreamClosed();
    }

    /**
     * Closes the stream without notifying the bundle.  Used by higher layer
     * objects to close the stream in response to system triggered events.
     */
    synchronized void internalClose() throws IOException {
	super.close();
    }

    // The bundle
    private MuxStreamBundle myBundle;
}
