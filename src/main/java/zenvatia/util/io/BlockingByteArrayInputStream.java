package zenvatia.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * An input stream class that backs it's data with a memory buffer.  This
 * implementation is a special derivative of byte array input streams, designed
 * to allow other threads to feed data in.  This feeding will cause the read
 * methods to block until the requested data is available.  When no further
 * data will be available, the flag indicating that all data has been read is
 * set to true.
 * <p>
 * If the method 'noMoreData' is called, (see below), then further reads will
 * be satisfied immediately from data in the buffer.  When all data is read from
 * the buffer, then all further reads will immediately return -1 without
 * blocking.
 * <p>
 * This class implements a read timeout. If the timeout is exceeded, (by default
 * 0 or or unlimited time), an InterruptedIOException will be thrown.  Also,
 * derived classes may implement a pre-check for external errors.  This is
 * done by implementing the 'checkForExternalErrors()' method; such errors will
 * be flushed up to the client in the form of an IOException.
 */
public class BlockingByteArrayInputStream extends InputStream {

    // The Internal Byte Array
    private byte[] myBuffer = new byte[0];

    // The local read position
    private int myPosition;

    // The local count
    private int myCount;

    // The timeout in milliseconds;  0 means unlimited
    private int myTimeout = 0;

    // The exception to be thrown, if any
    private IOException myPendingIOException;

    // If the stream is closed
    private boolean isClosed;

    // If the source won't be sending any more data
    private boolean isSourceClosed = false;

    /**
     * Create an input stream with no timeout.
     */
    public BlockingByteArrayInputStream() {
        this(0);
    }

    /**
     * Create an input stream with a timeout
     */
    public BlockingByteArrayInputStream(int aTimeInMillis) {
        myTimeout = aTimeInMillis;
    }

    /**
     * Closes this input stream and releases any system resources associated
     * with the stream.
     *
     * @exception IOException if an I/O error occurs.
     */
    public synchronized void close() throws IOException {
        isClosed = true;
        // Wakes blocked readers so they throw rather than keep waiting.
        notifyAll();
    }

    /**
     * Deriving classes may prepare final data and handle events at this point
     */
    public synchronized void noMoreData() {
        isSourceClosed = true;
        // Wakes blocked readers so they stop waiting and drain the buffer.
        notifyAll();
    }

    /**
     * Set a timeout value.
     */
    public void setTimeout(int aTimeInMillis) {
        myTimeout = aTimeInMillis;
    }

    /**
     * Get the timeout value.
     */
    public int getTimeout() {
        return myTimeout;
    }

    /**
     * Appends a byte array to the end of the currently unread bytes
     */
    public synchronized void addData(byte[] b) {
        // An empty array changes nothing and wakes nobody, and a null array throws
        // NullPointerException here.
        if (b.length > 0) {
            // Compaction: the new array keeps only the unread bytes followed by the new ones, so
            // consumed bytes are dropped and the buffer never grows past the unread data. For
            // example, with myCount 10, myPosition 6 and 3 new bytes, tempBuf has length 7, the 4
            // unread bytes go to 0..3, the new bytes go to 4..6, myPosition becomes 0 and myCount
            // becomes 7.
            byte[] tempBuf = new byte[(myCount - myPosition) + b.length];
            System.arraycopy(myBuffer, myPosition, tempBuf, 0, myCount - myPosition);
            System.arraycopy(b, 0, tempBuf, myCount - myPosition, b.length);
            myBuffer = tempBuf;
            myPosition = 0;
            myCount = myBuffer.length;
            // Wakes readers blocked in waitForBytes so they can re-check available().
            notifyAll();
        }
    }

    /**
     * Reads the next byte of data from this input stream. The value
     * byte is returned as an <code>int</code> in the range
     * <code>0</code> to <code>255</code>. If no byte is available
     * because the end of the stream has been reached, the value
     * <code>-1</code> is returned.
     *
     * @return     the next byte of data, or <code>-1</code> if the end of the
     *             stream is reached.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public synchronized int read() throws IOException {
        int aReturnVal = -1;   // Holds the actual value to return

        // Closure is checked before any buffered data, so bytes still unread at close() cannot be
        // read.
        checkForStreamClosure();

        // After noMoreData, reads never block; they drain the buffer and then return -1.
        if (!isSourceClosed) { 
            // Do we have the byte available
            if (available() < 1) {
                waitForBytes(1);
            }
        }

        // By this point the caller will have received their data,
        // or the thread will be unblocked with an exception thrown
        // from within the wait call.
        if (available() > 0) {
            // No harm are foul - just grab the buffer data.
            aReturnVal = myBuffer[myPosition++] & 0xff;
        }

        // -1 is returned only once the source is closed and the buffer is empty, because otherwise
        // waitForBytes either supplies a byte or throws.
        return aReturnVal;
    }

    /**
     * Reads up to <code>len</code> bytes of data into an array of bytes
     * from this input stream. If <code>b</code> is <code>null</code>,
     * a <code>NullPointerException</code> is thrown.<p>
     *
     * If <code>off</code> is negative, or <code>len</code> is negative, or
     * <code>off+len</code> is greater than the length of the array
     * <code>b</code>, then an <code>IndexOutOfBoundsException</code> is
     * thrown.<p>
     *
     * This method blocks until input data is available, end of file is
     * detected, or an exception is thrown.<p>
     *
     * If no byte is available because the stream is at end of
     * file, the value <code>-1</code> is returned; otherwise, at least one
     * byte is read and stored into <code>b</code>.<p>
     *
     * The first byte read is stored into element <code>b[off]</code>, the
     * next one into <code>b[off+1]</code>, and so on. The number of bytes
     * read is, at most, equal to <code>len</code>. Let <i>k</i> be the
     * number of bytes actually read; these bytes will be stored in elements
     * <code>b[off]</code> through <code>b[off+</code><i>k</i><code>-1]</code>,
     * leaving elements <code>b[off+</code><i>k</i><code>]</code> through
     * <code>b[off+len-1]</code> unaffected.<p>
     *
     * In every case, elements <code>b[0]</code> through
     * <code>b[off]</code> and elements <code>b[off+len]</code> through
     * <code>b[b.length-1]</code> are unaffected.
     *
     * @param      b     the buffer into which the data is read.
     * @param      off   the start offset in array <code>b</code>
     *                   at which the data is written.
     * @param      len   the maximum number of bytes to read.
     * @return     the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *             the stream has been reached.
     * @see        java.io.InputStream#read()
     * @exception  IOException  If the first byte cannot be read for any reason
     * other than the end of the file, if the input stream has been closed, or
     * if some other I/O error occurs.
     * @exception  NullPointerException  if <code>b</code> is <code>null</code>.
     * @exception  IndexOutOfBoundsException  if <code>off</code> is negative,
     * <code>len</code> is negative, or <code>off+len</code> is greater than
     * the length of the array <code>b</code>.
     * @see        java.io.InputStream#read(byte[], int, int)
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int aReturnVal = -1;   // Holds the actual value to return

        checkForStreamClosure();   // Throw an exception if required.

        if (!isSourceClosed) {
            // Simple optimization;  No need to even think
            // about getting duplicate data, or re-entering
            // for more data - just getem and leave.

            // Do we have a byte available
            if ( available() < 1 && len > 0)
                waitForBytes(1);
        }

        // By this point the caller will have received their data,
        // or the thread will be unblocked with an exception thrown
        // from within the wait call.
        if (available() > 0) {
            // No harm are foul - just grab the buffer data.
            len = Math.min(available(), len);

            // len is capped at available(), so a read returns what is buffered now and does not
            // wait for the full amount.
            System.arraycopy(myBuffer, myPosition, b, off, len);
            aReturnVal = len;   // Hard-code this for clarity

            myPosition += len;   // Update for next read
        }

        return aReturnVal;
    }

    /**
     * Returns the number of bytes that can be read from this list
     * without blocking.
     */
    public synchronized int available() {
        return myCount - myPosition;
    }

    /**
     * Check if any externally-generated, unhandled errors have occured.
     * Overriding this method will allow external stream conditions to trigger
     * exceptions thrown in a client thread.
     */
    public void checkForExternalErrors() throws IOException {

    }

    /**
     * Blocks the calling thread until the requested number of bytes is
     * available, the source is closed, or the timeout is reached.
     */
    private void waitForBytes(long numBytes) throws IOException {

        // This is a local copy, so a setTimeout during a wait only affects later waits.
        long currTimeout = myTimeout;

        // The loop re-checks the count after every wake-up, because notifyAll also fires on close
        // and noMoreData, and wake-ups can be spurious.
        while (available() < numBytes) {
            long startTime = System.currentTimeMillis();

            try {
                // Callers hold the monitor, so wait() releases it and lets addData, close and
                // noMoreData run. A timeout of 0 waits without limit, and a negative one makes
                // wait throw IllegalArgumentException.
                wait(currTimeout);// Wait for the data or a timeout
            }
            catch (InterruptedException ie) {
                // Not relevant at all - lets just forge on!!!
            }

            long endTime = System.currentTimeMillis();

            // Check for problems, then adjust stream timeout
            checkForExternalErrors();
            // Closure is checked after every wake-up, so close() turns a blocked read into an
            // IOException instead of a hang.
            checkForStreamClosure();

            // Once the source is closed the caller takes whatever is buffered, or returns -1 if
            // nothing is.
            if (isSourceClosed) {
                // Nothing to do but read it and leave!
                break;
            }

            // Adjust timeout for actual time
            if (currTimeout > 0) {
                // Each wait's elapsed time is charged against the remaining budget. For example,
                // with a 1000 ms timeout and a wake after 300 ms, 700 ms remain, and a later wait
                // lasting 700 ms or more throws. An interrupt does not end the wait; it only
                // spends part of the budget.
                if ((endTime - startTime) >= currTimeout) {
                    // Must have exceeded the timeout
                    throw new InterruptedIOException("Timeout waiting for data.");
                }
                else {
                    // Adjust the timeout value, then the look
                    currTimeout -= (endTime - startTime);
                }
            }

        }
    }

    /**
     * Check if the stream has been closed and throw an exception if it has.
     */
    private void checkForStreamClosure() throws IOException {
        // Make sure the stream hasn't been closed!
        if (isClosed) {
            throw new IOException("This stream has been closed");
        }
    }
}
