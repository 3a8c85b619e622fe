/*
 * Creates the FOPE node kinds and converts them to and from byte streams. When reading, one
 * leading type byte selects the subclass, and that node then reads its own id and data. When
 * writing, the node is cast to Node, so only nodes from this package can be written. The node
 * writes its type byte itself, and the stream is flushed afterwards.
 */
package zenvatia.util.io.rpc.fope;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import zenvatia.util.io.rpc.IExceptionNode;
import zenvatia.util.io.rpc.IFunctionNode;
import zenvatia.util.io.rpc.INode;
import zenvatia.util.io.rpc.INodeFactory;
import zenvatia.util.io.rpc.INullNode;
import zenvatia.util.io.rpc.IObjectNode;
import zenvatia.util.io.rpc.IPrimitiveNode;

/**
 * FOPE implementation of an INodeFactory.
 *
 **/
public class NodeFactory implements INodeFactory
{
    /**
     * Type codes are written as each node's first byte; every value must match a case in the read
     * switch below.
     */
    static final byte NULL_NODE_TYPE      = 0;
    static final byte FUNCTION_NODE_TYPE  = 1;
    static final byte OBJECT_NODE_TYPE    = 2;
    static final byte PRIMITIVE_NODE_TYPE = 3;
    static final byte EXCEPTION_NODE_TYPE = 4;

    public IPrimitiveNode createPrimitiveNode()
    {
        return new PrimitiveNode( this );
    }

    public IObjectNode createObjectNode( String anId )
    {
        return new ObjectNode( this, anId );
    }

    public IFunctionNode createFunctionNode( String anId )
    {
        return new FunctionNode( this, anId );
    }

    public IExceptionNode createExceptionNode( String anId )
    {
        return new ExceptionNode( this, anId );
    }

    public INullNode createNullNode()
    {
        return NullNode.instance();
    }

    /**
     * Wraps the raw stream so that fixed-width reads are possible; the context map reaches
     * function nodes only.
     */
    public INode convertStreamToNode( InputStream anInputStream, Map context )
        throws java.io.IOException
    {
        return convertStreamToNode( new DataInputStream( anInputStream ), context );
    }

    /**
     * Reads with a null context, so any function node gets null.
     */
    public INode convertStreamToNode( InputStream anInputStream )
        throws java.io.IOException
    {
        return convertStreamToNode(anInputStream, null);
    }

    public void convertNodeToStream( INode aNode,
                                     OutputStream anOutputStream )
        throws java.io.IOException
    {
        ((Node)aNode).writeToStream( new DataOutputStream( anOutputStream ) );
        // Flushes so that a peer waiting on the stream receives the whole node at once.
        anOutputStream.flush();
    }

    INode convertStreamToNode( DataInputStream anInputStream, Map context )
        throws java.io.IOException
    {
        Node aReturnValue = null;
        // readByte is signed; any value other than 0 to 4 falls to the default case.
        int aNodeType = anInputStream.readByte();
        switch( aNodeType)
        {
            case NULL_NODE_TYPE:
                // The null node is a shared instance, and its read reads nothing further.
                aReturnValue = NullNode.instance();
                break;
            case FUNCTION_NODE_TYPE:
                // Only function nodes are given the caller's context.
                aReturnValue = new FunctionNode( this, context );
                break;
            case OBJECT_NODE_TYPE:
                aReturnValue = new ObjectNode( this );
                break;
            case PRIMITIVE_NODE_TYPE:
                aReturnValue = new PrimitiveNode( this );
                break;
            case EXCEPTION_NODE_TYPE:
                aReturnValue = new ExceptionNode( this );
                break;
            default:
                // An unknown byte, such as 7, stops the read here, before any id is consumed.
                throw new FOPEException( "Incorrect node type on input stream." );
        }
        // Each node reads its id and then its data, directly after the type byte.
        aReturnValue.readFromStream( anInputStream );
        return aReturnValue;
    }
}
