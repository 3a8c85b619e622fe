/*
 * Describes a node whose primitive value is set from an Integer or a String.
 */
package zenvatia.util.io.rpc;

public interface IPrimitiveNode extends INode {
	Object getPrimitive();
	void setPrimitive(Integer anInteger);
	void setPrimitive(String aString);
}
