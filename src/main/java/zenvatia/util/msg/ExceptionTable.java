package zenvatia.util.msg;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Hashtable for looking up SecurantMsg IDs from Throwable class names.
 */

public abstract class ExceptionTable extends Hashtable {
    /**
     * Matches only the exact runtime class name, so a subclass of a mapped exception needs its own
     * entry. Returns null if the class is unmapped.
     */
    public String getMsgId(Throwable t) {
        return (String) get(t.getClass().getName());
    }

    /** Add the entries of another ExceptionTable to this one */
    public void add(ExceptionTable aTable) {
	Enumeration enumeration = aTable.keys();

	while(enumeration.hasMoreElements()) {
	    Object key = enumeration.nextElement();
	    // Entries from aTable replace any existing entry with the same key.
	    put(key, aTable.get(key));
	}
    } // end add
}
