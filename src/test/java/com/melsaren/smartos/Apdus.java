package com.melsaren.smartos;

import com.melsaren.smartos.core.Session;
import com.melsaren.smartos.physical.Drive;
import com.melsaren.smartos.util.Buffer;

import java.util.Arrays;

/** Sessions on the stand-ins, and hex in and out of them, for the tests. */
public class Apdus
{
	/** Opens a Session as a caller does, the card stand-in set to answer the ATR given. */
	public static Session open(Drive drive, String type, String address, String atr) throws Exception
	{
		System.setProperty("smartos.card.atr", atr);
		// The drive's simple class name, "SerialDrive" or "I2CDrive", is the initializer name that
		// Example also passes.
		drive.setInitializer(drive.getClass().getSimpleName(), type, address);
		return new Session(drive);
	}

	/** Closes the session, if one is open, and gives the card stand-in its default ATR again. */
	public static void close(Session session) throws Exception
	{
		// It is cleared before closing, so a close that throws still leaves the default ATR for
		// the next test.
		System.clearProperty("smartos.card.atr");
		if (session != null)
			session.close();
	}

	public static byte[] hex(String text)
	{
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	public static String hex(Buffer buffer)
	{
		// Upper case, so results compare directly with the upper-case hex in the tests.
		return Session.BytesToString(Arrays.copyOf(buffer.getData(), buffer.getLength())).toUpperCase();
	}

	/** A reader command (reset, warm reset, deactivation); returns what it puts in receive. */
	public static String reader(Session session, byte command) throws Exception
	{
		Buffer receive = new Buffer(32);
		session.readerExchange(command, new Buffer(0), receive);
		return hex(receive);
	}

	public static String card(Session session, String apdu) throws Exception
	{
		Buffer receive = new Buffer(0);
		session.cardExchange(new Buffer(hex(apdu)), receive);
		return hex(receive);
	}
}
