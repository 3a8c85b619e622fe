package zenvatia.authserver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import zenvatia.util.io.rpc.BasicDomainMapper;
import zenvatia.util.io.rpc.INode;
import zenvatia.util.io.rpc.INodeFactory;
import zenvatia.util.io.rpc.IObjectNode;
import zenvatia.util.io.rpc.ObjectMapping;

/**
 * The domain mapper of the runtime API protocol, used by both ends: the
 * basic mappings (Integer, String) plus <code>java.util.Map</code> and
 * <code>java.util.Set</code> values, which may nest, as object nodes.
 * A map's fields are its keys and values in turn; a set's fields are
 * its elements.
 */
public class RuntimeAPIDomainMapper extends BasicDomainMapper {

	public RuntimeAPIDomainMapper(final INodeFactory aNodeFactory) {
		super(aNodeFactory);

		addObjectMapping(new ObjectMapping(Map.class, "Map") {
			public IObjectNode createObjectNodeFromObject(Object anObject) {
				IObjectNode node = myNodeFactory.createObjectNode(getId());
				Iterator it = ((Map) anObject).entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry e = (Map.Entry) it.next();
					node.addField(convertObjectToNode(e.getKey()));
					node.addField(convertObjectToNode(e.getValue()));
				}
				return node;
			}

			public Object createObjectFromObjectNode(IObjectNode anObjectNode) throws Exception {
				Map map = new HashMap();
				Iterator it = anObjectNode.getFields();
				while (it.hasNext()) {
					Object key = convertNodeToObject((INode) it.next());
					map.put(key, convertNodeToObject((INode) it.next()));
				}
				return map;
			}
		});

		addObjectMapping(new ObjectMapping(Set.class, "Set") {
			public IObjectNode createObjectNodeFromObject(Object anObject) {
				IObjectNode node = myNodeFactory.createObjectNode(getId());
				Iterator it = ((Set) anObject).iterator();
				while (it.hasNext()) {
					node.addField(convertObjectToNode(it.next()));
				}
				return node;
			}

			public Object createObjectFromObjectNode(IObjectNode anObjectNode) throws Exception {
				Set set = new HashSet();
				Iterator it = anObjectNode.getFields();
				while (it.hasNext()) {
					set.add(convertNodeToObject((INode) it.next()));
				}
				return set;
			}
		});
	}
}
