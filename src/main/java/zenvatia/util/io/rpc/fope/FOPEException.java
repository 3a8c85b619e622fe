package zenvatia.util.io.rpc.fope;

/**
 * FOPEException indicates that some sort of error has occured when parsing an
 * input or output stream.
 *
 **/
class FOPEException extends java.io.IOException
{
	FOPEException( String aMessage )
	{
		super( aMessage );
	}
}
