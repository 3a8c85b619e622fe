/*
 * Translates between Java objects and RPC nodes in both directions. Outgoing values go through one
 * class-keyed table. The constructor fills it with Integer and String primitives, and object and
 * exception mappings are added as they are registered. An incoming node is routed by the node
 * itself, which calls back into one of three id-keyed tables for objects, functions or exceptions.
 * Function mappings exist only on the incoming side: a function id can be invoked, but no value is
 * ever turned into a function node.
 */
package zenvatia.util.io.rpc;

import zenvatia.util.command.Command;

public class BasicDomainMapper implements IDomainMapper, INodeConverter {
	
	protected final INodeFactory myNodeFactory;
	
	/**
	 * Shared by primitives, objects and exceptions. Lookup walks superclasses and then interfaces,
	 * so a mapping for a base type also covers subclasses that have none of their own. Registering
	 * a class again replaces its earlier entry.
	 */
	private ObjectToNodeMapper myObjectToNodeMapper = new ObjectToNodeMapper();
	/**
	 * Three separate id tables, each reached only through its own converter method, so an id is
	 * resolved within the kind of node that carries it.
	 */
	private NodeToObjectMapper myObjectNodeToObjectMapper = new NodeToObjectMapper();
	private NodeToObjectMapper myFunctionNodeToObjectMapper = new NodeToObjectMapper();
	private NodeToObjectMapper myExceptionNodeToExceptionMapper = new NodeToObjectMapper();

	
	public BasicDomainMapper(final INodeFactory aNodeFactory) {
		myNodeFactory = aNodeFactory;
		
		//add primitive mappings
		myObjectToNodeMapper.addMappingForClass(
			Integer.class,
			new Command() {
				public Object executeOn(Object anObject) {
					IPrimitiveNode node = myNodeFactory.createPrimitiveNode();
					node.setPrimitive((Integer)anObject);
					return node;
				}
		});
			
		myObjectToNodeMapper.addMappingForClass(
			String.class,
			new Command() {
				public Object executeOn(Object anObject) {
					IPrimitiveNode node = myNodeFactory.createPrimitiveNode();
					node.setPrimitive((String)anObject);
					return node;
				}
		});
	}
	
	/**
	 * @see zenvatia.util.io.rpc.IDomainMapper#addObjectMapping(ObjectMapping)
	 */
	public void addObjectMapping(final ObjectMapping anObjectMapping) {
		myObjectToNodeMapper.addMappingForClass(
			anObjectMapping.getMappedClass(),
			new Command() {
				public Object executeOn(Object anObject) {
					return anObjectMapping.createObjectNodeFromObject(anObject);
				}
		});
		// Registering both directions lets a value sent through convertObjectToNode be rebuilt
		// from its node under the same mapping id.
		myObjectNodeToObjectMapper.addMappingForNodeId(
			anObjectMapping.getId(),
			new NodeToObjectMapper.Mapping() {
				public Object map(INode aNode) throws Exception {
					return anObjectMapping.createObjectFromObjectNode((IObjectNode)aNode);
				}
		});
	}

	/**
	 * @see zenvatia.util.io.rpc.IDomainMapper#addFunctionMapping(String, Object, String, Class[], boolean)
	 */
	public void addFunctionMapping(
			String rpcId, 
			Object targetObject, 
			String methodName, 
			Class[] argumentTypes,
			boolean includeContextMap) {
		// The FunctionMapping constructor looks up the method, so an unknown method name or
		// argument list fails here with a DomainMappingException rather than at call time.
		this.addFunctionMapping(
			new FunctionMapping(this, rpcId, targetObject, methodName, argumentTypes, includeContextMap));
	}

	/**
	 * @see zenvatia.util.io.rpc.IDomainMapper#addFunctionMapping(String, Object, String, Class[])
	 */
	public void addFunctionMapping(
			String rpcId, 
			Object targetObject, 
			String methodName, 
			Class[] argumentTypes) {
		addFunctionMapping(rpcId, targetObject, methodName, argumentTypes, false);
	}

	/**
	 * @see zenvatia.util.io.rpc.IDomainMapper#addExceptionMapping(ExceptionMapping)
	 */
	public void addExceptionMapping(final ExceptionMapping anExceptionMapping) {
		myObjectToNodeMapper.addMappingForClass(
				anExceptionMapping.getMappedClass(),
				new Command() {
			public Object executeOn(Object anObject) {
				// The cast assumes the mapped class is an Exception type, since any instance of it
				// or of a subclass reaches this command.
				return anExceptionMapping.createExceptionNodeFromException((Exception)anObject);
			}
		});		myExceptionNodeToExceptionMapper.addMappingForNodeId(
			anExceptionMapping.getId(),
			new NodeToObjectMapper.Mapping() {
				public Object map(INode aNode) throws Exception {
					return anExceptionMapping.createExceptionFromExceptionNode((IExceptionNode)aNode);
				}
		});
	}
	
	public INodeFactory getNodeFactory() {
		return myNodeFactory;
	}
	
	/**
	 * @see zenvatia.util.io.rpc.IDomainMapper#convertObjectToNode(Object)
	 */
	public INode convertObjectToNode(Object anObject) throws NoSuchMappingException {
		return (INode) this.myObjectToNodeMapper.map(anObject);
	}

	/**
	 * @see zenvatia.util.io.rpc.IDomainMapper#convertNodeToObject(INode)
	 */
	public Object convertNodeToObject(INode aNode) throws Exception, NoSuchMappingException {
		// The node picks which converter method to call on this mapper, so one entry point handles
		// object, function and exception nodes.
		return aNode.convertToObject(this);
	}
	
	/**
	 * @see zenvatia.util.io.rpc.INodeConverter#convertObjectNodeToObject(IObjectNode)
	 */
	public Object convertObjectNodeToObject(IObjectNode anObjectNode) throws Exception {
		return myObjectNodeToObjectMapper.map(anObjectNode);
	}

	/**
	 * @see zenvatia.util.io.rpc.INodeConverter#convertExceptionNodeToThrownException(IExceptionNode)
	 */
	public void convertExceptionNodeToThrownException(IExceptionNode anExceptionNode) throws Exception {
		// Never returns normally: the exception rebuilt by the mapping is thrown to the caller, so
		// an incoming exception node surfaces as a thrown exception of the mapped type.
		throw (Exception) myExceptionNodeToExceptionMapper.map(anExceptionNode);
	}

	/**
	 * @see zenvatia.util.io.rpc.INodeConverter#convertFunctionNodeToObject(IFunctionNode)
	 */
	public Object convertFunctionNodeToObject(IFunctionNode aFunctionNode) throws Exception {
		return myFunctionNodeToObjectMapper.map(aFunctionNode);
	}

	/**
	 * Registers the function mapping under its id.
	 */
	private void addFunctionMapping(final FunctionMapping aFunctionMapping) {
		// Only the id is used here because FunctionMapping.getMappedClass throws.
		myFunctionNodeToObjectMapper.addMappingForNodeId(
			aFunctionMapping.getId(),
			new NodeToObjectMapper.Mapping() {
				public Object map(INode aNode) throws Exception {
					return aFunctionMapping.createObjectFromFunctionNode((IFunctionNode)aNode);
				}
		});
	}
	
}
