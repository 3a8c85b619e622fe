/*
 * Checks which version ProtocolVersion.handshake settles on for the runtime and admin protocols. A
 * peer below the oldest version, or a protocol without versions, is refused with
 * IllegalArgumentException. It also pins the runtime protocol's current number and which peer
 * versions count as valid.
 */
package zenvatia.util.version;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProtocolVersionTest {

    @Test
    public void handshake() {
        int runtime = ProtocolVersion.RUNTIME_API_PROTOCOL;
        assertEquals(ProtocolVersion.BASE_55, ProtocolVersion.handshake(runtime, 5));
        assertEquals(ProtocolVersion.RT_553, ProtocolVersion.handshake(runtime, 9));   // newer peer: ours
        assertEquals(ProtocolVersion.BASE_55, ProtocolVersion.handshake(runtime, 6));  // between: the lower one
        assertEquals(ProtocolVersion.ADMIN_FLUSHAWARE, ProtocolVersion.handshake(ProtocolVersion.ADMIN_API_PROTOCOL, 8));
        try {
            ProtocolVersion.handshake(runtime, -1);   // too old
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            ProtocolVersion.handshake(5, 1);          // not a versioned protocol
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(7, ProtocolVersion.get(runtime));
        assertTrue(ProtocolVersion.isValid(runtime, 0));
        // So 6 is not a valid version by itself, though the handshake above still accepts it and
        // falls back to BASE_55.
        assertFalse(ProtocolVersion.isValid(runtime, 6));
    }
}
