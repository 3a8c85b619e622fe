package zenvatia.runtime;

public class TokenException extends RuntimeException
{
  /*
   * Creates a new <code>TokenException</code> instance.
   * 
   * @param msg message describing problem
   */
  public TokenException (String msg)
  {
    super(msg);
  }
}
