/*
 * Stand-in for the I2C smart-card reader (a device) behind Sun's SCM I2C mapping layer, one per
 * device name; the names are the system property smartos.i2c.devices (comma-separated, default
 * /dev/i2c-0). It holds a stand-in Card and tells the open mapping layer's listener when the card
 * is inserted or removed, and at open when a card is in. A test or a run inserts and removes it.
 */
package devices;

import com.sun.opencard.terminal.scm.SCMI2c.I2CCardMovementListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class I2CReader
{
	private static final Map<String, I2CReader> READERS = new HashMap<String, I2CReader>();

	public final Card card = new Card();
	private boolean cardIn = true;
	private I2CCardMovementListener listener;

	/** The reader of that name, or null when the setting names no such device. */
	public static synchronized I2CReader get(String device)
	{
		if (!Arrays.asList(System.getProperty("smartos.i2c.devices", "/dev/i2c-0").split(",")).contains(device))
			return null;
		I2CReader reader = READERS.get(device);
		if (reader == null)
			READERS.put(device, reader = new I2CReader());
		return reader;
	}

	public synchronized void open(I2CCardMovementListener listener)
	{
		this.listener = listener;
		if (cardIn)
			listener.cardMovement(true);
	}

	public synchronized boolean isCardIn()
	{
		return cardIn;
	}

	public synchronized void insertCard()
	{
		if (!cardIn)
		{
			cardIn = true;
			if (listener != null)
				listener.cardMovement(true);
		}
	}

	public synchronized void removeCard()
	{
		if (cardIn)
		{
			cardIn = false;
			card.powerOff();
			if (listener != null)
				listener.cardMovement(false);
		}
	}
}
