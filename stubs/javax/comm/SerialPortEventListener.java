/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves.
 */
package javax.comm;

public interface SerialPortEventListener
{
	/** Called on the port's own event thread. */
	void serialEvent(SerialPortEvent event);
}
