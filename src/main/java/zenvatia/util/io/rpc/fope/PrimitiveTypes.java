/*
 * Defines two string constants, INT and STRING, for use within the package.
 */
package zenvatia.util.io.rpc.fope;

interface PrimitiveTypes
{
	public static final String INT    = "INT";
	public static final String STRING = "STRING";
}
