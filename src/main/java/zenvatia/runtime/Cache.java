package zenvatia.runtime;

import java.util.HashMap;

/** Size-limited LRU cache whose entries expire after a time-to-live. */

public class Cache {

    /** Symbolic constant for use in put (use the cache's default TTL) */
    public static final int  USE_DEFAULT_TTL = -1;
    /** Symbolic constant for use in put (infinite TTL) */
    public static final int  NO_EXPIRY = 0;
    
    private Entry      newestEntry;
    private Entry      oldestEntry;
    private HashMap    keyMap;
    private int        maxCount;
    private long       TTL;
    private long       maxTTL;
  
    private long       reqCount = 0;
    private long       hitCount = 0;
  
    // Maximum number of entries to expire (remove) during each get or put.
    private final int  removeEntries = 2;
  
    /**
     * Create a new Cache object.
     *
     * @param maxElements maximum size of the cache, less than one means unlimited
     * @param ttlSeconds  number of seconds before an entry expires, 0 means no expiration
     */
    
    public Cache(int maxElements, int ttlSeconds) {
        if (maxElements < 1) {
            maxCount = Integer.MAX_VALUE;
        } else {
            maxCount = maxElements;
        }
        TTL = Math.max(0, ttlSeconds) * 1000;
        keyMap = new HashMap(Math.min(8192, maxCount));
        maxTTL = 0;
        newestEntry = null; // start with empty chain
        oldestEntry = null; 
    }

    /**
     * Add an object to the cache, mapped to a key.
     * If an object is already associated with the key, the object is replaced.
     * If the cache is full, the oldest entry is deleted.
     *
     * @param key the key
     * @param value the value to cache
     * @param  ttlSeconds the number of seconds before this value expires, 
     *                    0 means no expiration, negative means the default TTL
     *
     * @return null if key not in cache, the previous value if replacing 
     *    object for given key
     */
    
    public synchronized Object put (Object key, Object value, int ttlSeconds) {
        Entry e;
        long now;
        long expires;
        Object oldValue = null;
    
        now = System.currentTimeMillis();
        garbageCollect(now);
    
        if ((ttlSeconds == NO_EXPIRY) || 
            (ttlSeconds < 0 && TTL == 0)) {
            expires = Long.MAX_VALUE;
        } else if (ttlSeconds  < 0) {
            expires = now  + TTL;
        } else {
            expires = now + (ttlSeconds * 1000);
        }
    
        // Note, maxTTL only grows until the cache is emptied...
        maxTTL = Math.max(expires, maxTTL);
        e = new Entry(key, value, expires);
    
        Entry oldEntry = (Entry) keyMap.put(key, e);
        if (oldEntry != null) {
            oldValue = oldEntry.value;
            unlink(oldEntry);
        } else if (keyMap.size() > maxCount) {
            // Removed the oldest entry
            remove(oldestEntry.key);
        }
    
        insert(e);
        return oldValue;
    } 

    /**
     * Add an object to the cache, mapped to a key, using the default TTL value.
     * If an object is already associated with the key, the object is replaced.
     * If the cache is full, the oldest entry is deleted.
     *
     * @param key the key
     * @param value the value to cache
     *
     * @return null if key not in cache, the previous value if replacing object
     *         for given key
     */

    public Object put (Object key, Object value) {
        return put(key, value, USE_DEFAULT_TTL);
    }

    /**
     * Get an object from the cache, associated with a key value. If the object
     * is not in the cache, the function returns a null reference.
     *
     * @param key the target key, if null, no lookup is done, null is returned
     *
     * @return null if key not in the cache, the object associated with a key 
     * if it is in the cache.
     */

    public synchronized Object get (Object key) {
        Entry e;
        long now;
        Object cachedValue = null;
    
        now = System.currentTimeMillis();
        garbageCollect(now);
    
        reqCount++;
    
        if (key != null) {
            e = (Entry) keyMap.get(key);
            if (e != null) {
                if (e.expires < now) {
                // Expired entry: delete it now and return null.
                    remove(key);
                } else {
                    hitCount++;
                    touch(e);
                    cachedValue = e.value;
                }
            }
        }
        return(cachedValue);
    }

    /**
     * Remove the object mapped to key from the cache.
     *
     * @param key the key of the object to remove
     *
     * @return null if key not in cache, the object mapped to key on return
     * if the key was in the cache
     */

    public synchronized Object remove (Object key) {
        Entry target = (Entry) keyMap.remove(key);
        if (target != null) {
            unlink(target);
            return target.value;
        }
        return null;
    }

    /**
     * Remove all objects from the cache and reset the statistics.
     */

    public synchronized void clear () {
        removeAll();
        reqCount = 0;
        hitCount = 0; 
    }

    /** 
     * Return the size of the cache, in terms of the number of elements in it.
     *
     * @returns number of elements
     */

    public synchronized int size () {
        long now = System.currentTimeMillis();
        garbageCollect(now);
        return keyMap.size();
    }

    /**
     * Return the number of cache hits, i.e., the number of times get has been 
     * called and an unexpired object was returned.
     *
     * @return number of cache hits
     */
    public synchronized long hits() {
        return hitCount;
    }

    /**
     * Return the number of cache requests, i.e., the number of times get 
     * has been called.
     *
     * @return number of cache requests.
     */
    public synchronized long requests() {
        return reqCount; 
    }

    /**
     * Remove all expired entries.
     *
     * @returns number of entries expired and removed from the cache.
     */
    public synchronized long expire() {
        long now = System.currentTimeMillis();
        long size = keyMap.size();
        if (maxTTL > 0 && maxTTL < now) {
            removeAll();
        } else { 
            for (Entry e = newestEntry; e != null;) {
                Entry next = e.next;
                if (e.expires < now) {
                    keyMap.remove(e.key);
                    unlink(e);
                }
                e = next;
            }
        }
        return size - keyMap.size();
    }

    /**
     * Remove all objects from the cache.
     */

    private void removeAll() {
        keyMap.clear();
        newestEntry = null; 
        oldestEntry = null;
        maxTTL = 0;
    }

    /**
     * Remove a few expired entries. Called on every get, put and size.
     *
     * @param now the current time in milliseconds
     */

    private void garbageCollect (long now) {
        // Shortcut: if there is an entry expires at the latest time,
        // clear out all entries, since they must have expired as well.
    
        if (maxTTL > 0 && maxTTL < now) {
            removeAll();
            return;
        }
    
        int i;
        // Only remove up to n expired entries, so as to reduce burden
        // when many entries expire at roughly the same time.
    
        for (i = 0; i < removeEntries && oldestEntry != null; i++) {
            if (oldestEntry.expires < now) {
                remove(oldestEntry.key);
            } else {
                break;
            }
        }
    }

    /** 
     * Remove the entry from the linked list. 
     */

    private void unlink (Entry e) {
        if (e.prev != null) {
            e.prev.next = e.next;
        } else {
            newestEntry = e.next;
        }
        if (e.next != null) {
            e.next.prev = e.prev; // not null
        } else {
            oldestEntry = e.prev;
        }
    }

    /**
     * Insert the entry at the head (newest end) of the list.
     */

    private void insert (Entry e) {
        e.next = newestEntry;
        e.prev = null;
        if (newestEntry == null) {
            oldestEntry = e;
        } else {
            e.next.prev = e;
        }
        newestEntry = e;
    }

    /**
     * Move the entry to the head of the list (unlink/insert).
     */

    private  void touch (Entry e) {
        if (e != newestEntry) {
            unlink(e);
            insert(e);
        }
    }

    private static class Entry {

        Entry      next;     // Next / older in a doubly-linked list
        Entry      prev;     // Prev / newer in a doubly-linked list
        Object     key;    
        long       expires;
        Object     value;

        Entry (Object key, Object value, long expires) {
            this.key = key;
            this.value = value;
            this.expires = expires;
        }
    }
}
