/*
 * Stand-in for an exception of the Java Communications API (javax.comm), which no registry serves:
 * the port cannot do what was asked.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
	public UnsupportedCommOperationException(String message)
	{
		super(message);
	}
}
