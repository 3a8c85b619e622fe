/*
 * Holds a call as an identified node with an ordered list of argument nodes and an optional
 * context map, and moves it to and from a stream. Arguments are written as an int count followed
 * by each argument's own serialized form. They are read back in the same order through the
 * factory, so nested nodes recurse.
 */
package zenvatia.util.io.rpc.fope;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zenvatia.util.io.rpc.IFunctionNode;
import zenvatia.util.io.rpc.INode;
import zenvatia.util.io.rpc.INodeConverter;

/**
 * Class representing a function node in the FOPE protocol.
 *
 **/
class FunctionNode extends Node implements IFunctionNode
{
	protected final List myArgs;
	/**
	 * Only the context constructor sets this; the id constructor leaves it null, and getContext
	 * then returns null.
	 */
	private Map myContext;

	// Only the NodeFactory can create FunctionNodes.
	FunctionNode( NodeFactory aFactory, Map context )
	{
		super( aFactory );
		myArgs = new ArrayList();
		myContext = context;
	}

	FunctionNode( NodeFactory aFactory,
	              String anId )
	{
		super( aFactory, anId );
		myArgs = new ArrayList();
	}

	public String toString()
	{
		return "FunctionNode( " + getId() + ", " + myArgs + " )";
	}

	public Iterator getArguments()
	{
		return myArgs.iterator();
	}

	public void addArgument( INode anArgument )
	{
		myArgs.add( anArgument );
	}

	/**
	 * @inheritDoc
	 */
	public Map getContext()
	{
		return myContext;
	}

	public Object convertToObject( INodeConverter aConverter )
		throws Exception
	{
		return aConverter.convertFunctionNodeToObject( this );
	}

	protected void readDataFromStream( DataInputStream anInputStream )
		throws java.io.IOException
	{
		// A count of zero or less reads nothing, and arguments read here are appended after any
		// already added.
		int numArgs = anInputStream.readInt();
		for( int i = 0;  i < numArgs;  i++ )
		{
			addArgument( myFactory.convertStreamToNode( anInputStream ) );
		}
	}

	protected void writeTypeToStream( DataOutputStream anOutputStream )
			throws java.io.IOException
	{
		anOutputStream.writeByte(NodeFactory.FUNCTION_NODE_TYPE);
	}

	protected void writeDataToStream( DataOutputStream anOutputStream )
			throws java.io.IOException
	{
		anOutputStream.writeInt(myArgs.size());
		// Each argument must be a Node, not just an INode, or this cast throws ClassCastException.
		for(Iterator theArgs = getArguments(); theArgs.hasNext();)
			((Node) theArgs.next()).writeToStream(anOutputStream);

	}
}
