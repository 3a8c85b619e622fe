package zenvatia.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * An OutputStream which passes it's contents to an external receiver.
 * <p>
 * Whenever a flush occurs the buffer is sent, and the stream is empty.
 * <p>
 * There is no upper bound set; it will continue to expand until it runs out
 * of memory so be careful.
 */
public class FlushingByteArrayOutputStream extends OutputStream {

    // The array holding the data itself.
    private byte[] myBuffer;

    // The position in the buffer where data is currently
    private int myCount;

    // The receiver of flushed output
    private IByteStreamArrayReceiver myReceiver;

    // Whether the output stream is closed
    private boolean isClosed;

    // Whether the receiver is no longer accepting data
    private boolean isDestinationClosed = false;

    /**
     * Create the output stream.  It will store data in the internal buffer
     * until it's size exceeds the current size, at whish point it will
     * allocate more.
     *
     * @param aReceiver The receiver of flushed data
     */
    public FlushingByteArrayOutputStream(IByteStreamArrayReceiver aReceiver) {
        super();
        
        myBuffer = new byte[32];
        myReceiver = aReceiver;
    }

    /**
     * Closes this output stream and releases any system resources associated
     * with the stream.
     *
     * @exception IOException if an I/O error occurs.
     */
    public synchronized void close() throws IOException {
        // Flush any final data
        this.flush();

        isClosed = true;
    }

    /**
     * Notifies the internal stream that the receiver is never going to
     * accept another byte of data.
     */
    public void receiverIsClosed() {
        isDestinationClosed = true;
    }

    /**
     * Flushes the output stream and forces any buffered output bytes to be
     * written out.
     *
     * @exception IOException if an I/O error occurs.
     */
    public synchronized void flush() throws IOException {
        // If the user feels like flushing an empty buffer,
        // I'm honoured that they would choose this one over
        // any of the same size.  They certainly can't be
        // polluted like some other chucks I know...
        if ( myCount>0) {
            checkForStreamClosure();

            byte[] tempBuf = new byte[myCount];

            System.arraycopy(myBuffer, 0, tempBuf, 0, myCount);

            myCount = 0;

            // Pass the object to the receiver
            myReceiver.receiveStreamData(tempBuf);
        }
    }

    /**
     * Writes the specified byte to this byte array output stream. The
     * general contract for <code>write</code> is that one byte is written
     * to the output stream. The byte to be written is the eight
     * low-order bits of the argument <code>b</code>. The 24
     * high-order bits of <code>b</code> are ignored.
     * <p>
     * Subclasses of <code>OutputStream</code> must provide an
     * implementation for this method.
     *
     * @param      b the <code>byte</code> to be written.
     * @exception  IOException  if an I/O error occurs. In particular,
     *             an <code>IOException</code> may be thrown if the
     *             output stream has been closed.
     */
    public synchronized void write(int b) throws IOException {
        checkForStreamClosure();

        // Make sure we have capacity
        int newcount = myCount + 1;

        if (newcount > myBuffer.length) {
            byte[] newbuf = new byte[Math.max(myBuffer.length << 1, newcount)];

            System.arraycopy(myBuffer, 0, newbuf, 0, myCount);

            myBuffer = newbuf;
        }

        // Perform the attempted write
        myBuffer[myCount] = (byte)b;
        myCount = newcount;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this byte array output stream.
     *
     * @param      b     the data.
     * @param      off   the start offset in the data.
     * @param      len   the number of bytes to write.
     * @exception  IOException  if an I/O error occurs.
     */
    public synchronized void write(byte b[], int off, int len) throws IOException {
        checkForStreamClosure();

        // Make sure we have capacity
        int newcount = myCount + len;

        if ( newcount>myBuffer.length ) {

            byte[] newbuf = new byte[Math.max(myBuffer.length << 1, newcount)];

            System.arraycopy(myBuffer, 0, newbuf, 0, myCount);

            myBuffer = newbuf;
        }

        // Perform the attempted write
        System.arraycopy(b, off, myBuffer, myCount, len);
        myCount = newcount;
    }

    /**
     * Converts the buffer's contents into a string, translating bytes into
     * characters according to the US-ASCII encoding.
     *
     * @return String translated from the buffer's contents.
     */
    public String toString() {
        String string = null;

        try {
            string = new String( myBuffer, 0, myCount, "US-ASCII");
        }
        catch ( UnsupportedEncodingException uee ) {
            throw new RuntimeException("Critical failure in the JVM - US-ASCII encoding is not present.");
        }
        return string;
    }

    /**
     * Check if the stream has been closed and throw an exception if it has.
     */
    private void checkForStreamClosure() throws IOException {
        // Make sure the stream hasn't been closed!
        if (isClosed) {
            throw new IOException("This stream has been closed.");
        }
        else if (isDestinationClosed) {
            throw new IOException("Unable to send data to receiver.");
        }
    }
}
