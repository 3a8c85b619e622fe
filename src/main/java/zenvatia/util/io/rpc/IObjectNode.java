package zenvatia.util.io.rpc;

import java.util.Iterator;

/**
 * Describes an object by its mapping id and its fields.
 */
public interface IObjectNode extends INode	{

	Iterator getFields();
	void addField(INode node);
}
