package zenvatia.util.command;

/**
 * A function object: executes an action on one object and returns its result.
 */
public interface Command {

    public Object executeOn(Object anObject);
}
