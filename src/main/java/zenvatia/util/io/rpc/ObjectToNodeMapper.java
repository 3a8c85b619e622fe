package zenvatia.util.io.rpc;

import java.util.HashMap;
import java.util.Map;

import zenvatia.util.command.Command;

/**
 * Maps a class to a Command that builds its INode. There is one entry per class, and adding the
 * same class again replaces the entry.
 */
class ObjectToNodeMapper {
	
	private final Map myMappings = new HashMap();
	
	public ObjectToNodeMapper() {
	}
	
	public void addMappingForClass(Class aClass, Command aFunction) {
		myMappings.put(aClass, aFunction);
	}
	
	public void removeMappingForClass(Class aClass) {
		myMappings.remove(aClass);
	}
	
	public INode map(Object anObject) {
		// A null object throws NullPointerException here, not NoSuchMappingException.
		Class classObject = anObject.getClass();
		Command aFunction = lookupMapping(classObject);
		
		if (aFunction == null) {
			throw new NoSuchMappingException("No mapping for " + classObject);
		}
			
		return(INode)aFunction.executeOn(anObject);
	}
	
	/**
	 * Search up the class hierarchy until we find a mapping, or until we run out of superclasses
	 */
	private Command lookupMapping(Class classObject) {
		Command function = null;
		// The superclass chain is searched first, so a superclass mapping wins over an interface
		// the class implements.
		for (Class parent = classObject; parent != null && function == null; parent = parent.getSuperclass()) {	
			function = (Command) myMappings.get(parent);
		}
		// If we didn't find an exact class mapping, search the interfaces.
		if (function == null) {
			// Direct interfaces are searched recursively, which covers their superinterfaces.
			// After that come the interfaces of the superclasses.
			Class[] interfaces = classObject.getInterfaces();
			for (int i = 0; i < interfaces.length && function == null; ++i) {
				function = lookupMapping(interfaces[i]);
			}
		}
		// then the interfaces of the superclasses
		if (function == null && classObject.getSuperclass() != null) {
			function = lookupMapping(classObject.getSuperclass());
		}
		return function;
	}
}
