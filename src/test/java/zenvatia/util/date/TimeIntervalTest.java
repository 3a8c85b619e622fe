/*
 * Checks that TimeInterval parses number-and-unit pairs into seconds, with one-letter or
 * spelled-out units. It also checks that a bare number, a word for the count or an unknown unit is
 * rejected, and that the printed d/h/m/s form parses back to an equal interval.
 */
package zenvatia.util.date;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

public class TimeIntervalTest {

    @Test
    public void parsing() {
        // valueOf with a String returns seconds, while valueOf with a number returns text, so one
        // name works in both directions.
        assertEquals(60, TimeInterval.valueOf("60 s"));
        assertEquals(3 * 86400 + 21 * 3600, new TimeInterval("3 d 21 h").getTime());
        assertEquals(7 * 86400 + 22 * 60 + 33, TimeInterval.valueOf("7 d 22 m 33 s"));
        assertEquals(90, TimeInterval.valueOf("1 Minute 30 Seconds"));
        // A number without a unit is not a valid interval.
        assertFalse(TimeInterval.isValid("10"));
        assertFalse(TimeInterval.isValid("ten s"));
        assertFalse(TimeInterval.isValid("10 w"));
        try {
            new TimeInterval((String) null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void printing() {
        // 2*86400 + 3*3600 + 4*60 + 5 = 186245 seconds, which the getters split back into 2 d 3 h
        // 4 m 5 s.
        TimeInterval t = new TimeInterval(2 * 86400 + 3 * 3600 + 4 * 60 + 5);
        assertEquals(2, t.getDays());
        assertEquals(3, t.getHours());
        assertEquals(4, t.getMinutes());
        assertEquals(5, t.getSeconds());
        assertEquals("2 d 3 h 4 m 5 s", t.toString());
        // Zero still prints its unit, "0 s", rather than an empty string.
        assertEquals("0 s", TimeInterval.valueOf(0));
        assertEquals(t, new TimeInterval(t.toString()));
        assertEquals(new TimeInterval(7200), new TimeInterval(TimeInterval.valueOf(7200)));
        // advanceDate works in milliseconds, so 5 s moves the date at 0 ms to 5000 ms.
        assertEquals(new Date(5000), new TimeInterval(5).advanceDate(new Date(0)));
    }
}
