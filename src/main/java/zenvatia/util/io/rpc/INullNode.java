package zenvatia.util.io.rpc;

/**
 * A node representing a null value.
 */
public interface INullNode extends INode	{
}
