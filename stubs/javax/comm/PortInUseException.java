/*
 * Stand-in for an exception of the Java Communications API (javax.comm), which no registry serves:
 * another owner holds the port.
 */
package javax.comm;

public class PortInUseException extends Exception
{
	public PortInUseException(String message)
	{
		super(message);
	}
}
