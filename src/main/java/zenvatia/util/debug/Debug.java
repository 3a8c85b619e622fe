package zenvatia.util.debug;

import java.io.CharArrayWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Write debug information using this class.
 * The logging process is controlled by the following
 * system properties:
 * <p><ul>
 * <li><code>debug</code> or <code>DEBUG</code>: activates debug output.
 * Its value is a colon separated list of facilities, e.g.
 * "muxpool:cereal" generates logging for the muxpool and the cereal
 * facility. "default" stands for the default facility.
 * <li><code>DEBUG_FULL</code>: uses the long output format, which
 * also contains the date and the calling method. If no facility is
 * given, all facilities are active.
 * <li><code>DEBUG_STDOUT</code>: redirects standard output and standard
 * error to the file name specified in the value of this property.
 * <li><code>DEBUG_IMPLICIT</code>: debug output is started as soon as
 * this class is loaded.
 * <li><code>DEBUG_FILE</code>: specify an explicit file name for the 
 * debug output.
 * </ul><p>
 * 
 * A debug facility is defined by a class variable with a unique string 
 * value.
 * 
 * The short output format is
 * <pre>
 * {time} [{facility}] [{thread name}] - {text}
 * </pre>
 * 
 * The long output format is:
 * <pre>
 * {date} [{facility}] [{thread name} ({calling method})] - {text}
 * </pre>
 * 
 * Note the difference between <code>print/println(Object)</code> and 
 * <code>print/println(String, Object)</code>:
 * The later one will only print its message to the debug stream if its
 * facility is active.
 * 
 */
public class Debug {
    
		/** Used in various communication classes */
    public static final String CACHE = "cache";
    
    /** Cereal usage */
    public static final String CEREAL = "cereal";
    
    /** Default facility */
    private static final String DEFAULT = "*";
    
    /** Used in Profile class */
    public static final String DAL_POOL = "dal_pool"; 
    public static final String DAL_POOL_MASSIVE = "dal_pool_massive";
    /** Admin commands: Used in Session and Profile class */
    public static final String DAL_PROFILE = "dal_profile";
    /** Admin commands: Used in Connection classes */
    public static final String DAL_CONN = "dal_conn";
    
    /** Used for KeyClient control exits */
    public static final String KEYCLIENT = "keyclient";
    
    /** IllegalStateExceptions, Mux to DAL2 */
    public static final String MUXPOOL = "muxpool";
    
    /** Used in SSL code */
    public static final String SSL = "ssl";

		/** Message format for shorter format in Debug.println({String facility, }{Object message}) */
		private static final String SHORT_FORMAT = "{0,date,HH:mm:ss:SSS} [{1}] [{2}] - {4}";
    /** Message format for Debug.println({String facility, }{Object message}) in full mode */
    private static final String LONG_FORMAT = "{0,date,yyyy/MM/dd HH:mm:ss:SSS} [{1}] [{2} ({3})] - {4}";
    /** Destination for all debug output (System.err until debug is initialized) */
    private static PrintStream printStream = System.err;
    /** Active Facilities */
	private static Set activeFacilities = new HashSet();
    
    /** Message format for Debug.println({String facility, }{Object message}) */
    private static String messageFormat = SHORT_FORMAT;
    
	/** If <code>true</code>, logging is activated */
	private static boolean debugActive = false;
    /** If <code>true</code>, the long output format is used */
    private static boolean fullModeActive = false;
	/** if this is <code>true</code>, no facilities have been specified */
	private static boolean onlyDefaultActive = true;
    /** If <code>true</code>, all facilities are active */
    private static boolean fullDefaultActive = false;


    /** Initialize static class. */
    static
    {
        // redirect standard output and error if requested
        try {
            // This runs once when the class is loaded, before any start(). Standard output and
            // error then share one file.
            String outfile = System.getProperty( "DEBUG_STDOUT", null );
            if ( outfile != null ) {
                PrintStream ps = new PrintStream( new FileOutputStream( outfile ) );
                System.setOut( ps );
                System.setErr( ps );
            }
        } catch (Exception e) {
            System.err.println( "WARNING: Failed to redirect output: " + e.toString() + ". Output will be sent to console." );
        }

        // This block must stay below the static field initializers. They run in textual order, so
        // if this block came first they would reset what start() had just set.
        if ( System.getProperty( "DEBUG_IMPLICIT" ) != null )
            start();
    }

    /**
     * Initializes the debug facility from the system properties.
     * 
     * @see #initialize(Properties)
     */
    public static void initialize ()
    {
        initialize( System.getProperties() );
    }


    /**
     * Initializes debug facility by checking for the property <code>DEBUG</code> or 
     * <code>debug</code> for a value of the following form:<p>
     * 
     *   Facility (":" Facility)*
     * 
     * <p>where Facility is the name of a debug facility.<p>
     * 
     * @param properties the properties that should be checked.
     */

    public static void initialize (Properties properties)
    {
        // If both are set, "DEBUG" wins over "debug".
        String debugValue = properties.getProperty( "DEBUG", properties.getProperty( "debug" ) );

        // Only the first call that finds a debug property takes effect, and later calls change
        // nothing even with other properties. Output goes to System.out, which may already be the
        // DEBUG_STDOUT file.
        if ( ! debugActive && debugValue != null ) {
            debugActive = true;
            printStream = System.out;
            
            String debugFile = properties.getProperty( "DEBUG_FILE" );
            if ( debugFile != null ) {
                try {
                    // If the file cannot be opened, output stays on System.out.
                    printStream = new PrintStream( new FileOutputStream( debugFile ) );
                    System.out.println( "Writing debug log to " + debugFile );
                } catch ( IOException io ) {
                    System.err.println( "WARNING: Failed to open debug log: " + io.toString() + ". Debug output will be sent to console." );
                }
            }
            // Names are stored lowercased but lookups are not, so facility names passed to the
            // print methods must be lowercase to match. An empty value, or one holding only
            // colons, adds nothing and leaves onlyDefaultActive true. The non-short-circuit |
            // below removes both "default" and "true" before mapping them to the default facility.
            StringTokenizer tk = new StringTokenizer( debugValue, ":");
            while( tk.hasMoreTokens() ) {
            	onlyDefaultActive = false;
            	activeFacilities.add(tk.nextToken().toLowerCase());
            }
            
            
            
            // Check for explicitly or implicit "true" (no facilities)
            if ( activeFacilities.remove( "default" ) | activeFacilities.remove( "true" ) )
                activeFacilities.add( DEFAULT );
            
            // With DEBUG_FULL and no named facility, every facility is active. With named
            // facilities, DEBUG_FULL only switches to the long format. Without DEBUG_FULL, an
            // empty set falls back to the default facility.
            String debugFull = properties.getProperty( "DEBUG_FULL" );
            if( debugFull != null ) {
	            fullModeActive = true;
	            if ( onlyDefaultActive )
	                fullDefaultActive = true;
	            messageFormat = LONG_FORMAT;

            } else if ( activeFacilities.isEmpty() ) {
                activeFacilities.add( DEFAULT );

            }
        }
    }


    /**
     * Initializes the debug output stream and prints a 
     * header if debug is enabled. The generated header
     * contains the given name and version, the date and
     * system information.<p>
     * Debug messages before debug is initialized are discarded.<p>
     * 
     * This method has no effect once debug is active.
     */
    public static void start( String creator, String revision )
    {
        // If no debug facility is activated, finish output
        if ( debugActive == false ) {
            // If no debug property is set, nothing happens, and a later start() can still activate
            // debug output.
            initialize();
        
            // print output header
            printHeader( creator, revision );
        }
    }
    
    
	/**
	 *  Same as <code>start(null,null)</code>.
	 */
	public static void start() {
		start(null,null);
	}
	
	
	 /**
	  * This returns System.err until debug is activated, and System.out or the DEBUG_FILE stream
	  * afterwards.
	  */
	 public static PrintStream getPrintStream() {
			return printStream;
	 }
    
	
    /**
     * Flush debug stream.
     */
    public static void flush ()
    {
        if ( debugActive == true )
            printStream.flush();
    }


    /**
     * Returns <code>true</code> if debug is active.
     * 
     * @return <code>true</code> if logging is enabled.
     */
 public static boolean isActive () { return debugActive; }

	/**
	 * Determines if debug is activated and the given facility is active.
	 * 
	 * @return <code>true</code> if messages for <code>facility</code> are logged.
	 */
	public static boolean isFacilityActive (String facility)
	{
        // When fullDefaultActive is set, every facility passes, including names never declared
        // here.
        return debugActive && ( fullDefaultActive || activeFacilities.contains( facility ) ); 
	}


    public static void println ()
    {
        println( DEFAULT, "", null );
    }

    /**
     * Outputs the object to the debug stream for the default facility.
     */
    public static void println (Object anObject)
    {
        println( DEFAULT, anObject, null );
    }
	
    
	/**
	 * Outputs the object to the debug stream for the default facility.
	 */
	public static void print (Object anObject)
	{
		// This behaves like println: each call writes a complete prefixed line.
		println( DEFAULT, anObject, null );
	}
	
    
    /**
     * Prints the content of the supplied map using 
     * the input object's <code>toString()</code> message
     */
    public static void printMap(Map map) {
    	printMapInternal( DEFAULT, map, false );
    }

    
    /**
     * Prints the content of the supplied map using the 
     * input object's <code>toString()</code> message.
     */
	public static void printMap (String facility, Map map)
	{
		printMapInternal( facility, map, false );
	}


		public static void printSortedMap (Map map)
		{
			printMapInternal( DEFAULT, map, true );
		}
    

    /**
     * Prints the content of the supplied map using the 
     * input object's <code>toString()</code> message.
     */
	public static void printSortedMap (String facility, Map map)
	{
		printMapInternal( facility, map, true );
	}


	private static void printMapInternal (String facility, Map map, boolean sort)
	{
		if( debugActive && ( fullDefaultActive || isFacilityActive( facility ) ) )
		{
			StringBuffer buff = new StringBuffer();
			Iterator it = null;

			if ( sort )
				map = new TreeMap( map );

			for( it=map.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry)it.next();
				buff.append( entry.getKey() );
				buff.append( ": " );
				buff.append( entry.getValue() );
				// Each entry becomes its own prefixed line, and the buffer is cleared for the next
				// one.
				printStream.println( formatMessage( facility, buff ) );
				buff.setLength( 0 );
			}
		}
	}


		/**
		 * Outputs a debug message with the object to the debug stream
		 * if logging is enabled and <code>facility</code> is active.
		 * A <code>Throwable</code> is printed with its stack trace.
		 */
		public static void println (String facility, Object anObject)
		{
			if ( debugActive && ( fullDefaultActive || isFacilityActive( facility ) ) )
			{
				// A Throwable passed as the message is printed with its stack trace, not only its
				// toString().
				if ( anObject instanceof Throwable )
					printStream.println( formatThrowable( facility, (Throwable)anObject ) );
				else
					printStream.println( formatMessage( facility, anObject ) );
			}
		}
    
		/**
		 * Outputs a debug message with the object to the debug stream
		 * if logging is enabled and <code>facility</code> is active.
		 * A <code>Throwable</code> is printed with its stack trace.
		 */
		public static void print (String facility, Object anObject)
		{
			if ( debugActive && ( fullDefaultActive || isFacilityActive( facility ) ) )
			{
				if ( anObject instanceof Throwable )
					printStream.println( formatThrowable( facility, (Throwable)anObject ) );
				else
					printStream.println( formatMessage( facility, anObject ) );
			}
		}


    /**
     * Outputs a debug message with the object to the debug stream
     * if logging is enabled and <code>facility</code> is active. If
     * <code>t</code> is not <code>null</code> its stack trace is appended to
     * the logging.
     */
    public static void println (String facility, Object anObject, Throwable t)
    {
        if ( debugActive && ( fullDefaultActive || isFacilityActive( facility ) ) )
        {
            // The message and the throwable go out in separate println calls, so lines from other
            // threads may fall between them.
            printStream.println( formatMessage( facility, anObject ) );
            if ( t != null ) {
                printStream.println( formatThrowable( facility, t ) );
            }
        }
    }
    

    /**
     * Prints the debug header if debug is active.
     */
    private static void printHeader (String appName, String version)
    {
        if ( debugActive == true )
        {
            if ( appName != null )
                printStream.println( "# " + appName );
            if ( version != null )
                printStream.println( "# " + version );
            printStream.println( "#" );
            printStream.println( "# Date:   " + new Date() );
            printStream.println( "# Java:   " + System.getProperty( "java.version" ) + " / " + System.getProperty( "java.vendor" ) );
            try {
                // UnknownHostException is an IOException. When it is thrown, the host name and
                // address are left out of the line.
                InetAddress localaddr = InetAddress.getLocalHost();
                printStream.print( "# System: " + localaddr.getHostName() + "@" + localaddr.getHostAddress() + ", running " );
            } catch ( IOException unknownHost ) {
                printStream.print( "# System: " );
            }
            printStream.println( System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) + " on " + System.getProperty( "os.arch" ) );

            // The facility list is shown only when facilities were named in the debug property.
            if( !onlyDefaultActive )
            {
                printStream.println( "#" );
                printStream.println( "# Active Debug Facilities: " + activeFacilities );
            }

            printStream.println( "#" );
        }
    }


	// Generate message using the current message format
	// with date, facility, thread, caller and message
    private static String formatMessage (String facility, Object message)
    {
        // Blanks become underscores so the thread name stays one token in the line.
        String thread = Thread.currentThread().getName().replace( ' ', '_' );
        
        // The arguments map to {0} date, {1} facility, {2} thread, {3} caller and {4} message.
        // SHORT_FORMAT leaves out {3}, yet the caller is still computed. MessageFormat formats
        // Number messages with locale grouping, for example 12345 as "12,345".
        return MessageFormat.format( messageFormat, new Date(), facility, thread, getCaller(), message );
    }
    
    
    // Generate the throwable message followed by one
    // tab-indented line per stack frame
    private static String formatThrowable (String facility, Throwable t)
    {
        StringBuffer buffer = new StringBuffer( 512 );
        String caller = getCaller();
        String thread = Thread.currentThread().getName().replace( ' ', '_' );
        Date date = new Date();

        buffer.append( MessageFormat.format( messageFormat, date, facility, thread, caller, t.toString() ) );

        CharArrayWriter stackBuffer = new CharArrayWriter( 512 );
        t.printStackTrace( new PrintWriter( stackBuffer ) );
        StringTokenizer tokenizer = new StringTokenizer( stackBuffer.toString(), "\n");
        // The first line of the trace repeats t.toString(), which the header line already
        // contains.
        tokenizer.nextToken(); // skip first line
        
        while ( tokenizer.hasMoreTokens() ) {
            String stackFrame = tokenizer.nextToken();
            // A frame such as "\tat a.B.c(B.java:10)" is cut to "at a.B.c(B.java:10)". Lines
            // without that shape, such as "... 3 more", are kept whole.
            int start = stackFrame.indexOf( "at" );
            int end = stackFrame.indexOf( ')' ) + 1;
            if ( start >= end || start == -1 || end == -1 ) {
            } else {
                stackFrame = stackFrame.substring( stackFrame.indexOf( "at" ), stackFrame.indexOf( ')' ) + 1 );
            }
            buffer.append( MessageFormat.format( "\t{0}\n", stackFrame) );
        }
        return buffer.toString();
    }
    
    
    /**
     * Determines the calling method from the stack trace of a new
     * exception, skipping all frames of this class. This is the most
     * expensive part of debug output.
     */
    private static String getCaller ()
    {
        CharArrayWriter buffer = new CharArrayWriter( 512 );
        // The first trace line is the exception's own name. The frames after it start with this
        // method and the other Debug methods.
        new Exception().printStackTrace( new PrintWriter( buffer ) );

        StringTokenizer tokenizer = new StringTokenizer( buffer.toString(), "\n");
        tokenizer.nextToken(); // Skip instantiating call

        String caller;
        // This skips every frame whose text contains the Debug class name, so renaming or moving
        // the class breaks the skip. If every frame matches, the last one is used.
        for ( caller = tokenizer.nextToken();                                // get
              tokenizer.hasMoreTokens() && caller.indexOf( "zenvatia.util.debug.Debug" ) != -1; // test
              caller = tokenizer.nextToken() )                               // next
        {
            // continue
        }

        // This extracts the qualified method name, for example "a.B.c" from "\tat
        // a.B.c(B.java:10)".
        return caller.substring( caller.indexOf( "at " ) + 3, caller.indexOf( '(' ) );
    }
}
