/*
 * Converts nodes to objects by looking up a Mapping registered under each node's id, so mappings
 * must be added before map is called.
 */
package zenvatia.util.io.rpc;

import java.util.HashMap;
import java.util.Map;

class NodeToObjectMapper {
					
	private final Map myMappings = new HashMap();
	interface Mapping { Object map(INode aNode) throws Exception; }

	/**
	 * Registering an id again replaces its earlier mapping.
	 */
	public void addMappingForNodeId(String anId, Mapping aMapping) { 
		myMappings.put(anId, aMapping);
	}
	
	public void removeMappingForNodeId(String anId) {
		myMappings.remove(anId);
	}

	public Object map(INode aNode) throws Exception {
		String anId = aNode.getId();
		Mapping aMapping = (Mapping) myMappings.get(anId);
		// An unregistered id throws NoSuchMappingException rather than returning null.
		if (aMapping == null) 
			throw new NoSuchMappingException("No mapping for node id " + anId);

		return aMapping.map(aNode);
	}
}
