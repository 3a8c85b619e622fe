package zenvatia.util.io.rpc;

public class DomainMappingException extends RuntimeException {

    /**
     * Creates an instance of DomainMappingException with a string message.
     * @param aMessage a description of the exception
     */
    DomainMappingException(String aMessage) {
        super (aMessage);
    }

}
