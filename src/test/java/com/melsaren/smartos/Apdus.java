package com.melsaren.smartos;

import com.melsaren.smartos.core.Session;
import com.melsaren.smartos.util.Buffer;

import java.util.Arrays;

/** Hex in and out of a Session, for the tests. */
public class Apdus
{
	public static byte[] hex(String text)
	{
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	public static String hex(Buffer buffer)
	{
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
