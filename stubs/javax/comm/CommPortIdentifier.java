/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves.
 * The serial ports offered are named by the system property smartos.ports (comma-separated,
 * default COM1); each is wired to the serial reader stand-in of that name (devices.SerialReader).
 * A port is held by one owner at a time, until the SerialPort is closed.
 */
package javax.comm;

import devices.SerialReader;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommPortIdentifier
{
	public static final int PORT_SERIAL = 1;

	private static Map<String, CommPortIdentifier> ports;

	private final String name;
	private String owner;

	private CommPortIdentifier(String name)
	{
		this.name = name;
	}

	private static synchronized Map<String, CommPortIdentifier> ports()
	{
		if (ports == null)
		{
			ports = new LinkedHashMap<String, CommPortIdentifier>();
			for (String name : System.getProperty("smartos.ports", "COM1").split(","))
				ports.put(name.trim(), new CommPortIdentifier(name.trim()));
		}
		return ports;
	}

	public static Enumeration getPortIdentifiers()
	{
		return Collections.enumeration(ports().values());
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException
	{
		CommPortIdentifier port = ports().get(name);
		if (port == null)
			throw new NoSuchPortException(name);
		return port;
	}

	public String getName()
	{
		return name;
	}

	public int getPortType()
	{
		// This stub always answers serial, while javax.comm also reports PORT_PARALLEL for
		// parallel ports.
		return PORT_SERIAL;
	}

	/** Fails at once while another owner holds the port; the timeout is not waited. */
	public synchronized CommPort open(String appName, int timeout) throws PortInUseException
	{
		if (owner != null)
			throw new PortInUseException(name + " is held by " + owner);
		owner = appName;
		return new SerialPort(this, SerialReader.get(name));
	}

	synchronized void release()
	{
		owner = null;
	}
}
