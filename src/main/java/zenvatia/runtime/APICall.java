/*
 * Describes a named call with arguments and a key, accepting a Cache.
 */
package zenvatia.runtime;

public interface APICall {

    public void setCache(Cache cache);
    public void setCache(Cache cache, int failNth);

    public String getName();
    public Object[] getArgList();
    public Object getKey();

}
