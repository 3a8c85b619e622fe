package zenvatia.util.io.rpc;

/**
 * Nodes are generic containers for various sorts of data exchanged
 * over RPC.
 */
public interface INode {
	
	String getId();
	
	/**
	 * Converts this node to an object using the supplied node converter.
	 */
	Object convertToObject(INodeConverter aNodeConverter) throws Exception;
}
