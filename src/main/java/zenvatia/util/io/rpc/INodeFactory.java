package zenvatia.util.io.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Creates the various RPC nodes.
 */
public interface INodeFactory {
	INullNode createNullNode();
	
	/**
	 * @param anId the ID of the object mapping
	 */
	IObjectNode createObjectNode(String anId);

	/**
	 * @param anId the ID of the function mapping
	 */
	IFunctionNode createFunctionNode(String anId);
	
	/**
	 * @param anId the ID of the exception mapping
	 */
	IExceptionNode createExceptionNode(String anId);
	
	IPrimitiveNode createPrimitiveNode();
	
	/**
	 * Create the node in factory-specific context if provided 
	 */
	INode convertStreamToNode(InputStream anInputStream, Map anInputNodeContext) throws IOException;
	INode convertStreamToNode(InputStream anInputStream) throws IOException;
	void convertNodeToStream(INode anOutputNode, OutputStream anOutputStream) throws IOException;
	
}
