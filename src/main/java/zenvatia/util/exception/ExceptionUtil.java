package zenvatia.util.exception;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * A collection of utilities for working with exceptions
 *
 */
public class ExceptionUtil {

    /**
     * Returns the stack trace of a throwable.
     *
     * @param t the throwable
     * @return the stack trace
     */
    public static String getStackTrace(Throwable t) {
        ByteArrayOutputStream aByteStream = new ByteArrayOutputStream();
        PrintStream aPrintStream = new PrintStream(aByteStream);
        t.printStackTrace(aPrintStream);
        return aByteStream.toString();
    }
}
