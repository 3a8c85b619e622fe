/*
 * Wraps a single Integer or String value, setting the node id to its type key and keeping a helper
 * that knows that type's byte layout. The setters pick the helper directly, while reading looks it
 * up from the id through a static map, so the id must already hold a known type key before data is
 * read. Writing emits the primitive type byte and leaves the value bytes to the helper.
 */
package zenvatia.util.io.rpc.fope;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import zenvatia.util.io.rpc.INodeConverter;
import zenvatia.util.io.rpc.IPrimitiveNode;

/**
 * Class representing a primitive node in the FOPE protocol.
 *
 **/
class PrimitiveNode extends Node implements IPrimitiveNode
{
    private Object myPrimitive;
    /**
     * Null until a setter or a stream read runs; writeDataToStream needs it set.
     */
    private PrimitiveHelper myHelper;

    // Only the NodeFactory can create PrimitiveNodes.
    PrimitiveNode( NodeFactory aFactory )
    {
        super( aFactory );
    }

    public String toString()
    {
        return "PrimitiveNode( " + getId() + ", " + myPrimitive + " )";
    }

    public Object getPrimitive()
    {
        return myPrimitive;
    }

    public void setPrimitive( Integer anInt )
    {
        myPrimitive = anInt;
        // The id becomes the type key, which readDataFromStream maps back to this same helper.
        myId = PrimitiveTypes.INT;
        myHelper = INT_HELPER;
    }

    public void setPrimitive( String aString )
    {
        myPrimitive = aString;
        myId = PrimitiveTypes.STRING;
        myHelper = STRING_HELPER;
    }

    public Object convertToObject( INodeConverter aNodeConverter )
        throws Exception
    {
        // The converter is unused because the stored value is already the object form.
        return getPrimitive();
    }

    protected void readDataFromStream( DataInputStream anInputStream )
        throws java.io.IOException
    {
        // An id not in the map gives a null helper, and the next line then throws
        // NullPointerException.
        myHelper = myTypeToHelperMap.getPrimitiveHelper( myId );
        myPrimitive = myHelper.readPrimitiveFromStream( anInputStream );
    }

    protected void writeTypeToStream( DataOutputStream anOutputStream )
            throws java.io.IOException
    {
        anOutputStream.writeByte( NodeFactory.PRIMITIVE_NODE_TYPE );
    }

    protected void writeDataToStream( DataOutputStream anOutputStream )
            throws java.io.IOException
    {
        myHelper.writePrimitiveToStream( myPrimitive, anOutputStream );
    }

    private interface PrimitiveHelper
    {
        Object readPrimitiveFromStream( DataInputStream anInputStream ) throws java.io.IOException;
        void writePrimitiveToStream( Object myPrimitive, DataOutputStream anOutputStream ) throws java.io.IOException;
    }

    private static final PrimitiveHelper INT_HELPER = new PrimitiveHelper()
    {
        public Object readPrimitiveFromStream( DataInputStream anInputStream )
            throws java.io.IOException
        {
            return new Integer( anInputStream.readInt() );
        }
        public void writePrimitiveToStream( Object aPrimitive, DataOutputStream anOutputStream )
            throws java.io.IOException
        {
            // Writes four bytes, high byte first, as DataOutputStream does for ints; a value that
            // is not an Integer fails the cast.
            anOutputStream.writeInt( ((Integer)aPrimitive).intValue() );
        }
    };

    private static final PrimitiveHelper STRING_HELPER = new PrimitiveHelper()
    {
        public Object readPrimitiveFromStream( DataInputStream anInputStream )
            throws java.io.IOException
        {
            // The prefix counts UTF-8 bytes, not characters. A negative value throws
            // NegativeArraySizeException, and a stream that ends early makes readFully throw
            // EOFException.
            int string_length = anInputStream.readInt();

            byte[] buffer = new byte[ string_length ];
            anInputStream.readFully(buffer);
            String streamString = null;

            try
            {
                streamString = new String( buffer, "UTF-8" );
            }
            catch( UnsupportedEncodingException uee )
            {
                throw new RuntimeException( "Critical failure in the JVM - UTF-8 encoding is not present." );
            }
            return streamString;
        }
        public void writePrimitiveToStream( Object aPrimitive, DataOutputStream anOutputStream )
            throws java.io.IOException
        {
                // The byte length, not the String length, is written: "héllo" has 5 chars but 6
                // UTF-8 bytes, so the prefix is 6.
                byte[] buffer = ((String)aPrimitive).getBytes( "UTF-8" );

                anOutputStream.writeInt( buffer.length );
                anOutputStream.write( buffer );
        }
    };

    private static class TypeToHelperMap
    {
        private final Map myMap;

        TypeToHelperMap()
        {
            myMap = new HashMap();
            myMap.put( PrimitiveTypes.INT, INT_HELPER );
            myMap.put( PrimitiveTypes.STRING, STRING_HELPER );
        }

        PrimitiveHelper getPrimitiveHelper( String anId )
        {
            return (PrimitiveHelper)myMap.get( anId );
        }
    }

    /**
     * Declared after both helpers because static fields initialize in text order; if it were
     * placed earlier, the map would store nulls.
     */
    private static final TypeToHelperMap myTypeToHelperMap = new TypeToHelperMap();
}
