/*
 * Exercises how MsgUtil builds messages from the bundle and fills in their parameters. It also
 * covers a MessageFactory that falls back to SVR-00900, a log command that can take over printing,
 * mapping a throwable to a message through an ExceptionTable, and the branding strings. The error
 * log command, info log command and exception table are static settings of MsgUtil, so reset
 * clears all three after each test to keep the tests independent.
 */
package zenvatia.util.msg;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import zenvatia.runtime.APIFactory;
import zenvatia.util.command.Command;

public class MsgUtilTest {

    @After
    public void reset() {
        MsgUtil.setErrorLogCmd(null);
        MsgUtil.setInfoLogCmd(null);
        MsgUtil.setExceptionTable(null);
    }

    @Test
    public void messagesFromTheBundle() {
        SecurantMsg msg = MsgUtil.createMsg("SVR-00900");
        // SVR-00900 is an error, which toString marks with -E after the id.
        assertEquals(SecurantMsg.ERROR, msg.getMsgType());
        msg.setParam("msgid", "XYZ-00042");
        assertTrue(msg.getMsg().contains("XYZ-00042"));
        // setParam replaces the <msgid> placeholder in the text.
        assertFalse(msg.getMsg().contains("<msgid>"));
        assertTrue(msg.toString().startsWith("SVR-00900-E: "));
        // A new createMsg is not affected by setParam on an earlier message with the same id.
        assertFalse(MsgUtil.createMsg("SVR-00900").getMsg().contains("XYZ"));

        assertEquals(MsgUtil.createMsg("GUI-00001").getMsg(), MsgUtil.getString("GUI-00001"));
        // An unknown id yields a "Missing text message" text rather than null or an exception.
        assertTrue(MsgUtil.getString("NOPE-00001").startsWith("Missing text message NOPE-00001"));
    }

    @Test
    public void aFactoryFillsTheMissingIdIntoSVR00900() {
        MessageFactory table = new MessageFactory() {
            // This override returns its key unchanged.
            public String getBrandingMsg(String msgid) {
                return msgid;
            }
        };
        table.put("SVR-00900", MsgUtil.createMsg("SVR-00900"));
        table.put("GUI-00001", MsgUtil.createMsg("GUI-00001"));
        // ABC-00001 is not in the table, so createMsg falls back to SVR-00900 with the missing id
        // filled in.
        assertTrue(table.createMsg("ABC-00001").getMsg().contains("ABC-00001"));
        assertEquals(MsgUtil.getString("GUI-00001"), table.createMsg("GUI-00001").getMsg());
    }

    @Test
    public void printMsgHandsTheMessageToTheLogCommandFirst() {
        final List logged = new ArrayList();
        MsgUtil.setErrorLogCmd(new Command() {
            public Object executeOn(Object msg) {
                logged.add(msg);
                // Returns true only for the first message. True means handled, so printMsg prints
                // nothing; false means declined, so printMsg prints to System.out.
                return Boolean.valueOf(logged.size() == 1);
            }
        });
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and put back in finally, even if an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            MsgUtil.printMsg("GUI-00001");   // handled: not printed
            assertEquals("", printed.toString());
            MsgUtil.printMsg("GUI-00001");   // declined: printed
            assertTrue(printed.toString().startsWith("GUI-00001-E: "));
        } finally {
            System.setOut(out);
        }
        // Both calls reached the log command, including the one it declined.
        assertEquals(2, logged.size());
    }

    @Test
    public void messagesForThrowables() {
        String general = MsgUtil.getString("GUI-00001");
        // With no exception table set, a throwable maps to the general GUI-00001 text.
        assertEquals(general, MsgUtil.createMsg(new IllegalStateException("no table")).getMsg());
        ExceptionTable table = new ExceptionTable() {};
        table.put(IllegalStateException.class.getName(), "SVR-00900");
        MsgUtil.setExceptionTable(table);
        SecurantMsg msg = MsgUtil.createMsg(new IllegalStateException("boom"));
        assertEquals("SVR-00900", msg.getMsgId());
        // The details carry the throwable's message, and toString adds its stack trace.
        assertTrue(msg.getDetails().contains("boom"));
        assertTrue(msg.toString().contains("Stack Trace"));
        // Only the class name listed in the table maps to SVR-00900; IllegalArgumentException is
        // not listed and falls back.
        assertEquals(general, MsgUtil.createMsg(new IllegalArgumentException("not in the table")).getMsg());
    }

    @Test
    public void branding() {
        assertEquals("Zenvatia ClearTrust 5.5.3 (Build ct-server-5.5.3)", MsgUtil.getFullProductIdentifier());
        assertEquals(MsgUtil.getFullProductIdentifier(), APIFactory.getClearTrustVersion());
        assertTrue(MsgUtil.getCopyright().startsWith("Copyright"));
        // An unknown branding key gives a fixed placeholder text.
        assertEquals("MISSING BRANDING MESSAGE", MsgUtil.getBrandingMsg("NoSuchKey"));
    }
}
