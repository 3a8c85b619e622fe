/*
 * Binds an RPC id to a public method of a target object, resolved once by reflection at
 * construction. When a function node arrives, each argument node is converted back to an object
 * through the domain mapper. The node's context is appended as the final argument when that was
 * requested. The method is then invoked, and its result is returned as the call's value.
 */
package zenvatia.util.io.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import zenvatia.util.debug.Debug;

/**
 * Maps a function node id to a method invoked on a target object.
 */
class FunctionMapping extends DomainMapping {
	
	private IDomainMapper myDomainMapper;
	private Object myTargetObject;
    private Method myMethod;
    private Class[] myArgumentTypes;
    private boolean myIncludeContextMap;
	
    FunctionMapping(
    	IDomainMapper aDomainMapper, 
    	String rpcId, 
    	Object targetObject, 
    	String methodName, 
    	Class[] argumentTypes, 
    	boolean includeContextMap) {
        // No class is mapped, and getMappedClass is overridden to throw, so function mappings can
        // only be keyed by id.
        super(null, rpcId);
		myDomainMapper = aDomainMapper;
		myTargetObject = targetObject;
        Class targetClass = targetObject.getClass();

        myIncludeContextMap = includeContextMap;
        if (includeContextMap == false) {
            myArgumentTypes = argumentTypes;
        }
        else {
            // We've been requested to pass the context map as the last
            // argument to this method
            myArgumentTypes = new Class[argumentTypes.length + 1];
            for (int i = 0; i < argumentTypes.length; ++i) {
                myArgumentTypes[i] = argumentTypes[i];
            }
            myArgumentTypes[argumentTypes.length] = Map.class;
        }
        
        try {
            // getMethod matches exact parameter types among public methods, inherited ones
            // included.
            myMethod = targetClass.getMethod(methodName, myArgumentTypes);
        }
        catch (NoSuchMethodException exception) {
            throw new DomainMappingException(exception.toString());
        }
    }

    public Class getMappedClass() {
        throw new DomainMappingException("FunctionMappings don't have a mapped Class!");
    }

	public Object createObjectFromFunctionNode(IFunctionNode aFunctionNode) throws Exception {
        int argCount = myArgumentTypes.length;
        Object[] args = new Object[argCount];
        Iterator iter = aFunctionNode.getArguments();
        if (Debug.isActive())
            Debug.println("FunctionMapping.createObjectFromFunctionNode(): argCount = " + argCount + ", myIncludeContextMap = " + myIncludeContextMap);
        // The context slot is not read from the node. With three stored types and a context map,
        // only two arguments come from the iterator, and any surplus node arguments are left
        // unread.
        int suppliedArgCount = myIncludeContextMap ? (argCount-1) : argCount;
    	for (int i = 0; i < suppliedArgCount; ++i) {
            if (Debug.isActive())
                Debug.println("\tgetting arg #" + (i+1));
            if (!iter.hasNext())
                throw new DomainMappingException(myMethod + " takes " + suppliedArgCount + " arguments, " + i + " given");
            INode node = (INode) iter.next();
            // Each argument goes back through the domain mapper, so nested object nodes are
            // rebuilt and an exception node throws from here.
            args[i] = myDomainMapper.convertNodeToObject(node);
        }
        if (myIncludeContextMap) {
            if (Debug.isActive())
                Debug.println("\targ #" + (suppliedArgCount+1) + " (context) = " + aFunctionNode.getContext());
            args[suppliedArgCount] = aFunctionNode.getContext();
        }
        try {
            if (Debug.isActive())
                Debug.println("FunctionMapping.createObjectFromFunctionNode(): about to invoke method " + myMethod + " on " + args.length + " args");
            Object result = myMethod.invoke(myTargetObject, args);
            if (Debug.isActive())
                Debug.println("\tresult: " + result);
            return result;
        }
        catch (InvocationTargetException e) {
            // Unwrap and re-throw the exception.
            Throwable extracted = e.getTargetException();
            // Errors and exceptions from the target method pass out unwrapped, so callers see the
            // method's own exception rather than InvocationTargetException.
            if (extracted instanceof Error) {
                throw (Error) extracted;
            }
            throw (Exception) extracted;
        }
	}
    
}
