package zenvatia.util.io.rpc;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import zenvatia.util.debug.Debug;
import zenvatia.util.io.StreamBundle;
import zenvatia.util.io.rpc.fope.NodeFactory;

/**
 * Executes Remote Procedure Calls using the supplied domain mapper and
 * node factory, communicating over a stream bundle.
 */
public final class RPCManager {
	
	private IDomainMapper myDomainMapper;
	private INodeFactory myNodeFactory;
	
	
	public RPCManager(IDomainMapper aDomainMapper, INodeFactory aNodeFactory) {
		myDomainMapper = aDomainMapper;
		myNodeFactory = aNodeFactory;
	}
	
	/**
	 * Default ctor. Uses the fope NodeFactory with a BasicDomainMapper.
	 */
	public RPCManager() {
		myNodeFactory = new NodeFactory();
		myDomainMapper = new BasicDomainMapper(myNodeFactory);
	}

	
	/**
	 * Execute a remote procedure call and return the result object
	 * (or throw an exception). 
	 * @param aFunctionId the unique ID for the remote function to be called
	 * @param args the Object arguments to be marshalled along with the function call
	 * @param aStreamBundle the streams used for bi-directional communication 
	 * against the other endpoint
	 * @return the result object
	 */
	public Object invokeRemoteProcedure(
			String aFunctionId,
			Object[] args, 
			StreamBundle aStreamBundle) throws IOException, RPCException {
		
		// Create a node representing this function from the details supplied.
		
		IFunctionNode functionNode = myNodeFactory.createFunctionNode(aFunctionId);
		
		//	Set the current function-arguments to our node
		
		for (int i = 0; i < args.length; i++) {
			// All arguments are converted before anything is written. An unmappable argument
			// throws NoSuchMappingException and leaves the stream untouched.
			functionNode.addArgument(
				myDomainMapper.convertObjectToNode(args[i]));
		}
		
		INode returnValueNode = null;
		Object returnValueObject = null;
		
		// Write the nodes to the stream and read the result.
				
		synchronized(aStreamBundle) { 
			// Writing the request and reading the reply happen under one lock on the bundle. This
			// keeps concurrent calls sharing it from interleaving or taking each other's reply.
			myNodeFactory.convertNodeToStream(functionNode, aStreamBundle.getOutputStream());
			
			returnValueNode = myNodeFactory.convertStreamToNode(aStreamBundle.getInputStream());
		}

		try {
			// Conversion runs outside the lock. Any exception it throws reaches the caller wrapped
			// in RPCException.
			returnValueObject = myDomainMapper.convertNodeToObject(returnValueNode);
		} 
		catch (Exception exception) {
			throw new RPCException(exception);
		}

		return returnValueObject;
	}
	
	
	/**
	 * Runs a function coming across a bi-directional stream-bundle and writes
	 * its result back.
	 * 
	 * @param aStreamBundle the bi-directional streams across which this function
	 * will be executed. 
	 * @throws IOException
	 */
	public void invokeLocalProcedure(StreamBundle aStreamBundle) throws IOException {
		
		Object returnValueObject = null;
		
		synchronized(aStreamBundle) {	
			
			// This read passes the bundle's context, unlike the read in invokeRemoteProcedure.
			INode aNode = myNodeFactory.convertStreamToNode(aStreamBundle.getInputStream(), aStreamBundle.getContext());
			
			try	{ 
				// The call runs while holding the bundle lock, so each bundle serves one call at a
				// time.
				returnValueObject = myDomainMapper.convertNodeToObject(aNode);
			}
			catch (Exception anException) {
				if (Debug.isActive()) { 
					Debug.println("\n***************************");
					Debug.println("RPCManager.invokeLocalProcedure(): Exception in myDomainMapper.convertNodeToObject()");
					Debug.println("" + anException);
						anException.printStackTrace();
					Debug.println("***************************\n" );  
				}
		
				/**
				 * Exceptions are returned to the client as a map with
				 * EXCEPTION_TYPE -> SERVER_ERROR and the stack trace as
				 * EXCEPTION_MESSAGE.
				 */
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				anException.printStackTrace(pw);
				// A failure becomes a HashMap result, so the client still gets a reply. Sending it
				// needs a mapping for HashMap, a superclass or one of its interfaces, or the next
				// conversion throws.
				HashMap resultMap = new HashMap(5);
				resultMap.put("EXCEPTION_TYPE", "SERVER_ERROR");
				resultMap.put("EXCEPTION_MESSAGE", sw.toString());
				returnValueObject = resultMap;
			}
		
			// Only exceptions from convertNodeToObject are caught. If this conversion fails, the
			// exception propagates and nothing is written back. A null result also fails here.
			INode returnValueNode = myDomainMapper.convertObjectToNode(returnValueObject);
			myNodeFactory.convertNodeToStream(returnValueNode, aStreamBundle.getOutputStream());

		} // end synch
	} // end invokeLocalProcedure()
	
}
