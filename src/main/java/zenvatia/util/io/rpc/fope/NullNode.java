/*
 * Represents null as a single shared node that carries no id and no data, so on the wire it is
 * exactly one type byte. Its id and data hooks do nothing, and it converts to a Java null.
 */
package zenvatia.util.io.rpc.fope;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import zenvatia.util.io.rpc.INodeConverter;
import zenvatia.util.io.rpc.INullNode;

/**
 * Class representing a null node in the FOPE protocol.
 *
 **/
class NullNode extends Node implements INullNode
{
    /**
     * Created lazily on the first call to instance().
     */
    private static NullNode myInstance;

    public static NullNode instance()
    {
        if (myInstance == null)
        {
            // No NullNode member reads the factory, so null is passed.
            myInstance = new NullNode( null );
        }

        return myInstance;
    }

    public String toString()
    {
        return "NullNode()";
    }

    /**
     * Gives null whatever converter is passed.
     */
    public Object convertToObject( INodeConverter aConverter )
    {
        return null;
    }

    /**
     * The id is skipped because myId stays null here, and the base read and write would otherwise
     * handle id bytes that never exist.
     */
    protected void readIdFromStream( DataInputStream anInputStream )
        throws java.io.IOException
    {
        return;
    }

        protected void writeIdToStream( DataOutputStream anOutputStream )
                throws java.io.IOException
        {
  		return;
        }

        protected void readDataFromStream( DataInputStream anInputStream )
                throws java.io.IOException
	{
            return;
        }

        protected void writeTypeToStream( DataOutputStream anOutputStream )
                throws java.io.IOException
        {
    		anOutputStream.writeByte( NodeFactory.NULL_NODE_TYPE );
	}

	protected void writeDataToStream( DataOutputStream anOutputStream )
                throws java.io.IOException
	{
            return;
        }

    /**
     * Private, so the only way to get this node is instance().
     */
    private NullNode( NodeFactory aFactory )
    {
        super( aFactory );
    }
}
