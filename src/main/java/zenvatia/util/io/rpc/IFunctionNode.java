/*
 * Describes a node that collects argument nodes and exposes a context map.
 */
package zenvatia.util.io.rpc;

import java.util.Iterator;
import java.util.Map;

public interface IFunctionNode extends INode {
	Iterator getArguments();
	void addArgument(INode node);
	Map getContext();
}
