/*
 * Holds an identified node with an ordered list of field nodes and carries it over a stream. The
 * data is an int field count followed by each field's serialized form, read back in order through
 * the factory so nested fields recurse. ExceptionNode reuses this layout unchanged.
 */
package zenvatia.util.io.rpc.fope;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zenvatia.util.io.rpc.INode;
import zenvatia.util.io.rpc.INodeConverter;
import zenvatia.util.io.rpc.IObjectNode;

/**
 * Class representing an object node in the FOPE protocol.
 *
 **/
class ObjectNode extends Node implements IObjectNode
{
	/**
	 * The reference is final and is shared with ExceptionNode; the list itself grows through
	 * addField and stream reads.
	 */
	protected final List myFields;


	// Only the NodeFactory can create ObjectNodes.
	ObjectNode( NodeFactory aFactory )
	{
		super( aFactory );
		myFields = new ArrayList();
	}

	ObjectNode( NodeFactory aFactory,
	            String anId )
	{
		super( aFactory,
		       anId );
		myFields = new ArrayList();
	}

	public String toString()
	{
		return "ObjectNode( " + getId() + ", " + myFields + " )";
	}

	public Iterator getFields()
	{
		return myFields.iterator();
	}

	public void addField( INode aField )
	{
		myFields.add( aField );
	}

	public Object convertToObject( INodeConverter aConverter )
		throws Exception
	{
		return aConverter.convertObjectNodeToObject( this );
	}

	protected void readDataFromStream( DataInputStream anInputStream )
		throws java.io.IOException
	{
		// A count of zero or less adds no fields, and fields read here are appended after any
		// added earlier.
		int numFields = anInputStream.readInt();
		for( int i = 0;  i < numFields;  i++ )
		{
			addField( myFactory.convertStreamToNode( anInputStream ) );
		}
	}

        protected void writeTypeToStream( DataOutputStream anOutputStream )
                throws java.io.IOException
        {
                anOutputStream.writeByte( NodeFactory.OBJECT_NODE_TYPE );
        }

        protected void writeDataToStream( DataOutputStream anOutputStream )
                throws java.io.IOException
	{
                // The count comes first so the reader knows how many nested nodes follow; fields
                // that are not Node instances fail the cast below.
                anOutputStream.writeInt(myFields.size());
                for (Iterator theFields = getFields(); theFields.hasNext();)
                        ((Node) theFields.next()).writeToStream(anOutputStream);

        }
}
