package zenvatia.util.io.mux;

import java.io.IOException;

import zenvatia.util.io.BlockingByteArrayInputStream;

/**
 * A private class which extends the BlockingByteArrayInputStream to record a
 * close and notify the parent multiplexing bundle of the close.
 */
final class MuxInputStream extends BlockingByteArrayInputStream {

    /**
     * Create a multiplexing input stream.
     */
    public MuxInputStream(MuxStreamBundle aBundle) {
	super(0);

	myBundle = aBundle;
    }

    /**
     * Called by client to close the stream.  Operation is blocked so updates
     * are propogated to the underlying multiplexing layer.
     */
    synchronized public void close() throws IOException {
	internalClose();
	myBundle.inputStreamClosed();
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
