package zenvatia.util.io.rpc;

/**
 * Subclasses are used to register objects to be marshalled across the wire.
 */
public abstract class ObjectMapping extends DomainMapping {

	public ObjectMapping(Class aClass, String anId) {
		super(aClass, anId);
	}

	/**
	 * Called to create an IObjectNode from a supplied object.
	 */
	public abstract IObjectNode createObjectNodeFromObject(Object anObject);
	
	/**
	 * Called to create an object from its IObjectNode representation. 
	 */
	public abstract Object createObjectFromObjectNode(IObjectNode anObjectNode) throws Exception;
}
