package zenvatia.util.io.rpc;

/**
 * An object node that represents a marshalled exception.
 */
public interface IExceptionNode extends IObjectNode {
}
