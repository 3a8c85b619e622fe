package zenvatia.util.io.rpc;

public interface IDomainMapper {
	
	public void addObjectMapping(ObjectMapping anObjectMapping);
		
	/**
	 * @param rpcId the unique ID for the remote function to be called
	 * @param targetObject the target object of the call (we get the method
	 * to call on it via method name and argument types)
	 * @param methodName the name of the method to be invoked
	 * @param argumentTypes an array of class objects representing the types of
	 * the method's arguments, in order
	 * @param includeContextMap whether or not to include the IFunctionNode's
	 * context map as the *last* argument to targetMethod.
	 */
	public void addFunctionMapping(
		String rpcId, 
		Object targetObject, 
		String methodName, 
		Class[] argumentTypes,
		boolean includeContextMap);
		
	/**
	 * @param rpcId the unique ID for the remote function to be called
	 * @param targetObject the target object of the call (we get the method
	 * to call on it via method name and argument types)
	 * @param methodName the name of the method to be invoked
	 * @param argumentTypes an array of class objects representing the types of
	 * the method's arguments, in order
	 */
	public void addFunctionMapping(
		String rpcId, 
		Object targetObject, 
		String methodName, 
		Class[] argumentTypes);

	public void addExceptionMapping(ExceptionMapping anExceptionMapping);
	public INode convertObjectToNode(Object anObject) throws NoSuchMappingException;
	public Object convertNodeToObject(INode aNode) throws Exception, NoSuchMappingException;
	
}
