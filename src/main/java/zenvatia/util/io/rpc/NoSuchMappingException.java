package zenvatia.util.io.rpc;

/**
 * Signals that no mapping was found for a node id or an object's class.
 */
public class NoSuchMappingException extends DomainMappingException {
	
	/**
	 * Creates an instance of NoSuchMappingException with a string message.
	 * @param aMessage a description of the exception
	 */
	NoSuchMappingException(String aMessage) {
		super (aMessage);
	}
}
