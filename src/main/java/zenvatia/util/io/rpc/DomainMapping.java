package zenvatia.util.io.rpc;

/**
 * Base class for ObjectMapping, ExceptionMapping and FunctionMapping
 */
class DomainMapping {
	
	protected String myId;
	protected Class myClass;
	
	public DomainMapping(Class aClass, String anId) {
		myClass = aClass;
		myId = anId;
	}
	
	public Class getMappedClass() {
		return myClass;
	}
	
	public String getId() {
		return myId;
	}

}
