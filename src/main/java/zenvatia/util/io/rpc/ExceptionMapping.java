package zenvatia.util.io.rpc;

/**
 * Subclasses are used to register exceptions to be marshalled across the wire.
 */
public abstract class ExceptionMapping extends DomainMapping {

	public ExceptionMapping(Class aClass, String anId) {
		super(aClass, anId);
	}

	/**
	 * Called to create an IExceptionNode from a supplied exception.
	 */
	public abstract IExceptionNode createExceptionNodeFromException(Exception anException);
	
	/**
	 * Called to create an exception from its IExceptionNode representation. 
	 */
	public abstract Exception createExceptionFromExceptionNode(IExceptionNode anObjectNode);
}
