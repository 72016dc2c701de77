/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves: an event of a
 * serial port, either data waiting to be read or a change of the DSR line.
 */
package javax.comm;

public class SerialPortEvent
{
	public static final int DATA_AVAILABLE = 1;
	public static final int DSR = 4;

	private final int eventType;
	private final boolean newValue;

	/**
	 * This stub keeps no old value, unlike javax.comm.
	 */
	public SerialPortEvent(int eventType, boolean newValue)
	{
		this.eventType = eventType;
		this.newValue = newValue;
	}

	public int getEventType()
	{
		return eventType;
	}

	/** The line's new state, for a DSR event. */
	public boolean getNewValue()
	{
		return newValue;
	}
}
