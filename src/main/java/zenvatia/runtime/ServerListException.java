package zenvatia.runtime;

/**
 * When an exception occurs while obtaining a list of Zenvatia servers.
 */
class ServerListException extends RuntimeAPIException
{
  public static final String ct_file_version = 
      "$Id: //release/ct-server-5.5.3/java/zenvatia/runtime/ServerListException.java#3 $";

  public ServerListException(String message)
  {
    this(message,null);
  }

  public ServerListException(String message, Throwable details)
  {
    super(message, details);
  }
}
