/*
 * Stand-in for an exception of the Java Communications API (javax.comm), which no registry serves:
 * no port has the name asked for.
 */
package javax.comm;

public class NoSuchPortException extends Exception
{
	public NoSuchPortException(String message)
	{
		super(message);
	}
}
