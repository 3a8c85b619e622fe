package zenvatia.util.date;

import java.io.Serializable;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * A class that holds a time interval in seconds.
 * 
 */
public class TimeInterval implements Serializable {
    /** 
     * the time interval in seconds
     */
    private long t = 0;

    /**
     * Initialize a new TimeInterval.
     * 
     * @param time  the time interval in seconds.
     */
    public TimeInterval ( long time ) {
        t = time;
    }

    /**
     * Initialize a new TimeInterval with a string constructed like <code>"20 s"</code>
     * or <code>"3 d 21 h"</code>. Number and unit must be separated by
     * white space.<br>
     * All the following strings are syntactically valid:<br>
     * <pre>
     *   60 s
     *   3 d 21 h
     *   7 d 22 m 33 s
     * </pre>
     * 
     * @param time  the time interval.
     * @throws IllegalArgumentException  if the time interval string has invalid
     *  syntax or a time value is illegal.
     */
    public TimeInterval ( String time ) {
        if ( time == null )
            throw new IllegalArgumentException( "The time interval string is null." );
        
        long val;
        String unit;
        
        // An empty or all-blank string gives a zero interval. Tokens are read as number-unit
        // pairs, and repeated units add up, so "1 m 2 m" is 180 seconds.
        StringTokenizer st = new StringTokenizer( time );
        while ( st.hasMoreTokens() ) {
            val = -1;
            try {
                // Long.valueOf accepts a sign, so "-5 s" subtracts five seconds.
                val = (Long.valueOf( st.nextToken() )).longValue();
            }
            catch ( NumberFormatException e ) {
                throw new IllegalArgumentException( e.getLocalizedMessage() + " " + time );
            }
            // A trailing number with no unit is rejected.
            if ( ! st.hasMoreTokens() )
                throw new IllegalArgumentException( "Missing unit in time value " + time );
            unit = st.nextToken().toLowerCase();
            
            // Only the first letter of the unit is checked, so "sec", "min", "hours" and "days"
            // are accepted too.
            switch( unit.charAt( 0 ) ) {
                case 's': addSeconds( val ); break;
                case 'm': addMinutes( val ); break;
                case 'h': addHours( val ); break;
                case 'd': addDays( val ); break;
                default: throw new IllegalArgumentException( "Illegal unit \"" + unit + "\" in time value " + time );
            }
        }
    }

    
    /**
     * Determines the time as complete days. If the time is less
     * than one day, 0 is returned.
     *
     * @return the number of complete days.
     */
    
    public long getDays () {
        // Division truncates toward zero, so a negative interval gives non-positive parts. For
        // example, 97265 s gives 1 day.
        return t / 86400;    
    }


    public void addDays ( long days ) {
        // The products are long, but no range check is made, so very large counts wrap around.
        t += days * 24L * 60L * 60L;
    }


    /**
    * Determines the time as additional hours (not days).
    * 
    * @return   the remainder hours.
    */
    public long getHours () {
        // For 97265 s: 97265 % 86400 = 10865, and 10865 / 3600 = 3 hours.
        return (t % 86400) / 3600;
    }


    public void addHours ( long hours ) {
        t += hours * 60L * 60L;
    }

    
    /**
    * Determines the time as additional minutes (not hours).
    *
    * @return   the remainder minutes.
    */
    public long getMinutes () {
        // For 97265 s: 97265 % 3600 = 65, which gives 1 minute.
        return (t % 3600) / 60;
    }


    public void addMinutes ( long mins ) {
        t += mins * 60L;
    }

    
    /**
    * Determines the time as additional seconds (not minutes).
    *
    * @return the remainder seconds.
    */
    public long getSeconds () {
        // This equals t % 60 because 3600 is a multiple of 60. For 97265 s it is 5.
        return (t % 3600) % 60;
    }


    public void addSeconds ( long secs ) {
        t += secs;
    }

    
    /** 
     * Returns the time interval in seconds.
     */
    public long getTime () {
        return t;
    }


    public void setTime ( long time ) {
        t = time;
    }

    
    /**
     * Resets the time interval to zero.
     */
    public void reset () {
        t = 0;
    }

    
    /**
     * Returns a string representation of a specified time interval
     * or an empty string if the time is negative.
     *
     * @param time  time interval to be converted.
     * @return a time interval String representation or an empty string.
     */
    public static String valueOf ( long time ) {
        return new TimeInterval( time ).toString();    
    }


    /**
     * Converts a string representation <code>dd d hh h mm m ss s</code>
     * of a time interval into a long value. Missing parts (2 m) are
     * treated as <code>0</code>. Omitting the units (1 2 3) is not 
     * allowed.
     *
     * @param   time    time interval as string (eg. <code>1 d 20 h 30 m 5 s</code>)
     * @return  the long representation of the time interval in seconds.
     * @throws  IllegalArgumentException if <code>time</code> has invalid syntax
     *          or illegal values.
     */
    public static long valueOf ( String time ) {
        return new TimeInterval( time ).getTime();
    }


    /**
     * Tests if the given string is a valid time interval.
     *
     * @param   time    the time interval string.
     * @return  <code>true</code> if <code>time</code> can be parsed.
     */
    public static boolean isValid ( String time ) {
        // A null string also returns false, because the constructor throws
        // IllegalArgumentException for it.
        try {
            valueOf( time );
            return true;
        }
        catch ( IllegalArgumentException e ) {
            return false;
        }
    }


    //
    // Instance methods
    //
    public Date advanceDate ( Date originalDate ) {
        // originalDate must not be null. Multiplying by t promotes the 1000 to long and turns
        // seconds into milliseconds. A negative interval moves the date back.
        return new Date( originalDate.getTime() + 1000 * t );
    }


    /**
     * Zero parts are left out, so 97265 s prints "1 d 3 h 1 m 5 s" and 3600 s prints "1 h " with a
     * trailing blank. A negative interval prints an empty string. The output parses back through
     * the String constructor.
     */
    public String toString () {
        long d = getDays();
        long h = getHours();
        long m = getMinutes();
        long s = getSeconds();
        StringBuffer buf = new StringBuffer( 128 );

        if ( d > 0 ) {
            buf.append( d );
            buf.append( " d " );
        }
        if ( h > 0 ) {
            buf.append( h );
            buf.append( " h " );
        }
        if ( m > 0 ) {
            buf.append( m );
            buf.append( " m " );
        }
        // always append seconds value if the interval is zero.
        if ( s > 0 || getTime() == 0 ) {
            buf.append( s );
            buf.append( " s" );
        }

        return buf.toString();
    }


    public boolean equals ( Object o ) {
        if ( ! (o instanceof TimeInterval) )
            return false;

        // Only the seconds count is compared, so "60 s" equals "1 m".
        return ((TimeInterval)o).getTime() == t;
    }


    public int hashCode () {
        // This folds the high and low 32 bits the same way Long.hashCode does, so equal intervals
        // hash alike.
        return (int)(t >>> 32) ^ (int)(t & 0xffffffff);
    }
}
