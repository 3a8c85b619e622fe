/*
 * Converts a node to and from a data stream in a fixed order: type byte, then id, then the
 * subclass's own data. Reading skips the type byte, because the factory reads it first to choose
 * which subclass to build. Subclasses supply the type byte and the data. The id is framed here as
 * length-prefixed UTF-8, and subclasses may override that framing.
 */
package zenvatia.util.io.rpc.fope;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import zenvatia.util.io.rpc.INode;

/**
 * Common base class for node implementations.
 *
 **/
abstract class Node implements INode
{
	protected final NodeFactory myFactory;

	protected String myId;

	Node( NodeFactory aFactory )
	{
		myFactory = aFactory;
	}

	Node( NodeFactory aFactory,
	      String anId )
	{
		myFactory = aFactory;
		myId = anId;
	}

	public String getId()
	{
		return myId;
	}

	/**
	 * The caller must already have read the type byte, or the id length will be taken from the
	 * wrong bytes.
	 */
	final void readFromStream( DataInputStream anInputStream )
		throws java.io.IOException
	{
		readIdFromStream( anInputStream );
		readDataFromStream( anInputStream );
	}

	/**
	 * The type goes first so that the reader can pick the subclass before reading the id and data.
	 */
	final void writeToStream( DataOutputStream anOutputStream )
		throws java.io.IOException
	{
		writeTypeToStream( anOutputStream );
		writeIdToStream( anOutputStream );
		writeDataToStream( anOutputStream );
	}

	protected void readIdFromStream( DataInputStream anInputStream )
		throws java.io.IOException
	{
		// The length is a four-byte count of UTF-8 bytes; readFully blocks until that many bytes
		// arrive, or throws EOFException.
		int id_length = anInputStream.readInt();

		byte[] buffer = new byte[ id_length ];
		anInputStream.readFully(buffer);

                myId = new String( buffer, "UTF-8" );
	}

	protected void writeIdToStream( DataOutputStream anOutputStream )
		throws java.io.IOException
	{
		// The prefix counts bytes, not characters: an id of "é" writes length 2.
		byte[] buffer = myId.getBytes( "UTF-8" );
		anOutputStream.writeInt( buffer.length );
		anOutputStream.write( buffer );
	}

        protected abstract void readDataFromStream( DataInputStream anInputStream ) throws java.io.IOException;
        protected abstract void writeTypeToStream(DataOutputStream anOutputStream) throws java.io.IOException;
        protected abstract void writeDataToStream(DataOutputStream anOutputStream) throws java.io.IOException;
}
