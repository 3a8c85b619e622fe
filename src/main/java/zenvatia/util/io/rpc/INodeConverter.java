package zenvatia.util.io.rpc;

/**
 * Converts nodes into objects.
 */
public interface INodeConverter {
	Object convertObjectNodeToObject(IObjectNode anObjectNode) throws Exception;
	
	/**
	 * Looks up the exception mapping, creates the appropriate exception object
	 * and throws it.
	 */
	void convertExceptionNodeToThrownException(IExceptionNode anExceptionNode) throws Exception;
	
	Object convertFunctionNodeToObject(IFunctionNode aFunctionNode) throws Exception;
}
