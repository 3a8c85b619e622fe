/*
 * Tests how ResultChecker turns a result map into an exception. The tested return codes pass
 * unchanged, while an EXCEPTION_TYPE chooses the exception class and EXCEPTION_MESSAGE becomes its
 * message. checkPropertyResult also turns some RETURN_CODE values into exceptions without any
 * EXCEPTION_TYPE. Each map holds exactly two entries.
 */
package zenvatia.runtime.impl;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import zenvatia.runtime.PropertyNotFoundException;
import zenvatia.runtime.TokenException;

public class ResultCheckerTest {

    private static Map map(String key, String value, String key2, String value2) {
        Map m = new HashMap();
        m.put(key, value);
        m.put(key2, value2);
        return m;
    }

    private static Map error(String type) {
        // The message "text of <type>" lets each assertion confirm that EXCEPTION_MESSAGE was
        // carried into the exception.
        return map("EXCEPTION_TYPE", type, "EXCEPTION_MESSAGE", "text of " + type);
    }

    @Test
    public void resultCodesAreNoErrors() throws Exception {
        // INVALID_USER passes both checkResult and checkTokenResult here, but the same code makes
        // checkPropertyResult throw further down.
        ResultChecker.checkResult(map("RETURN_CODE", "INVALID_USER", "AUTHENTICATION_RESULT", "INVALID_PASSWORD"));
        ResultChecker.checkTokenResult(map("RESULT", "token", "RETURN_CODE", "INVALID_USER"));
        ResultChecker.checkPropertyResult(map("RETURN_CODE", "PROPERTY_READ_SUCCEEDED", "AUTHENTICATION_RESULT", "x"));
    }

    @Test
    public void exceptionTypes() throws Exception {
        try {
            ResultChecker.checkResult(error("SecurityException"));
            fail();
        } catch (SecurityException expected) {
            assertEquals("text of SecurityException", expected.getMessage());
        }
        try {
            ResultChecker.checkResult(error("SERVER_ERROR"));
            fail();
        } catch (AuthServerException expected) {
            assertEquals("text of SERVER_ERROR", expected.getMessage());
        }
        // A TokenException type raised through checkResult must come out as AuthServerException;
        // only checkTokenResult yields TokenException.
        try {
            ResultChecker.checkResult(error("TokenException"));   // not a token call
            fail();
        } catch (AuthServerException expected) {
        }
        try {
            ResultChecker.checkTokenResult(error("TokenException"));
            fail();
        } catch (TokenException expected) {
            assertEquals("text of TokenException", expected.getMessage());
        }
        try {
            // checkTokenResult falls back to AuthServerException for types other than
            // TokenException.
            ResultChecker.checkTokenResult(error("SERVER_ERROR"));
            fail();
        } catch (AuthServerException expected) {
        }
    }

    @Test
    public void propertyResultCodes() throws Exception {
        try {
            // The SECURITY_ERROR return code alone, with no EXCEPTION_TYPE, must produce
            // SecurityException.
            ResultChecker.checkPropertyResult(map("RETURN_CODE", "SECURITY_ERROR", "EXCEPTION_MESSAGE", "no"));
            fail();
        } catch (SecurityException expected) {
        }
        try {
            // For INVALID_USER the message comes from AUTHENTICATION_RESULT, whereas for
            // PROPERTY_NOT_FOUND below it comes from EXCEPTION_MESSAGE.
            ResultChecker.checkPropertyResult(map("RETURN_CODE", "INVALID_USER", "AUTHENTICATION_RESULT", "who?"));
            fail();
        } catch (PropertyNotFoundException expected) {
            assertEquals("who?", expected.getMessage());
        }
        try {
            ResultChecker.checkPropertyResult(map("RETURN_CODE", "PROPERTY_NOT_FOUND", "EXCEPTION_MESSAGE", "none"));
            fail();
        } catch (PropertyNotFoundException expected) {
            assertEquals("none", expected.getMessage());
        }
        try {
            ResultChecker.checkPropertyResult(error("SERVER_ERROR"));
            fail();
        } catch (AuthServerException expected) {
        }
    }
}
