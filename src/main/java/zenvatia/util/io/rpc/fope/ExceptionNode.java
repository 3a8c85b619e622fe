/*
 * Marks an object node as an exception. It keeps ObjectNode's field list and its field reading and
 * writing. Only the type byte it writes differs, and conversion goes to the converter's exception
 * handler instead.
 */
package zenvatia.util.io.rpc.fope;

import java.io.DataOutputStream;

import zenvatia.util.io.rpc.IExceptionNode;
import zenvatia.util.io.rpc.INodeConverter;

/**
 * Class representing an exception node in the FOPE protocol.
 *
 **/
class ExceptionNode extends ObjectNode implements IExceptionNode
{
	ExceptionNode( NodeFactory aFactory )
	{
		super( aFactory );
	}

	ExceptionNode( NodeFactory aFactory,
	               String anId )
	{
		super( aFactory,
		       anId );
	}

	public String toString()
	{
		return "ExceptionNode( " + getId() + ", " + myFields + " )";
	}

	public Object convertToObject( INodeConverter aConverter )
		throws Exception
	{
		// The result comes only from this call's effects or exceptions; if the call returns
		// normally, this method returns null.
		aConverter.convertExceptionNodeToThrownException( this );

		return null;
	}

	protected void writeTypeToStream( DataOutputStream anOutputStream )
		throws java.io.IOException
	{
		anOutputStream.writeByte( NodeFactory.EXCEPTION_NODE_TYPE );
	}
}
