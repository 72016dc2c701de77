package com.melsaren.smartos.example;

import com.melsaren.smartos.core.Parameters;
import com.melsaren.smartos.core.Session;
import com.melsaren.smartos.core.SessionListener;
import com.melsaren.smartos.physical.Drive;
import com.melsaren.smartos.physical.GetCommID;
import com.melsaren.smartos.physical.I2CDrive;
import com.melsaren.smartos.physical.SerialDrive;
import com.melsaren.smartos.util.Buffer;
import com.melsaren.smartos.util.CheckInitFile;

import java.util.Arrays;

/**
 * Resets the card in a reader and sends it APDUs:
 * Example serial|i2c PORT|DEVICE [APDU in hex ...]. A serial PORT of "-" is the default port, read
 * from the init file, or found with GetCommID and written to a new init file when there is none.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// Any first argument other than "i2c" selects the serial drive. Fewer than two arguments
		// end in ArrayIndexOutOfBoundsException.
		boolean i2c = args[0].equals("i2c");
		Drive drive = i2c ? new I2CDrive() : new SerialDrive();
		// defaultPort returns null when there is no init file and GetCommID finds no free port.
		// That null is passed on as the port.
		String port = args[1].equals("-") ? defaultPort() : args[1];
		drive.setInitializer(i2c ? "I2CDrive" : "SerialDrive", args[0], port);
		Session session = new Session(drive);
		session.setListener(new SessionListener()
		{
			public void cardMovement(byte cardState)
			{
				System.out.println("Card movement: " + Session.BytesToString(new byte[] {cardState}));
			}
		});

		Buffer atr = new Buffer(32);
		session.readerExchange(Session.CMD_RESET, new Buffer(0), atr);
		// Until a needed PTS is done, the protocol parameter holds the T number itself.
		long protocol = session.getParameter(Parameters.CLP_PROTOCOL);
		// Otherwise it holds T plus one, so 1 becomes T=0 and 2 becomes T=1.
		if (session.getParameter(Parameters.CLP_PTSNECESSARY) == 0)
			protocol--;
		System.out.println("ATR: " + hex(atr) + "  protocol: T=" + protocol);

		for (int i = 2; i < args.length; i++)
		{
			Buffer answer = new Buffer(0);
			// A failing APDU is reported, and the loop goes on with the next one.
			try
			{
				session.cardExchange(new Buffer(bytes(args[i])), answer);
				System.out.println("APDU " + args[i] + " -> " + hex(answer));
			}
			catch (Exception e)
			{
				System.out.println("APDU " + args[i] + " -> " + e.getMessage());
			}
		}

		Buffer status = new Buffer(2);
		session.readerExchange(Session.CMD_DEACTIVATE_CONTACTS, new Buffer(0), status);
		System.out.println("Deactivate contacts: " + hex(status));
		session.close();
	}

	private static String defaultPort() throws Exception
	{
		CheckInitFile initFile = new CheckInitFile();
		if (!initFile.VerifyInitFile())
		{
			String port = new GetCommID().checkForCommID();
			if (port != null)
				initFile.createInitFile(port);
			return port;
		}
		initFile.openInitFile();
		String port = initFile.getParameterString("Default Port");
		initFile.closeInitFile();
		return port;
	}

	private static String hex(Buffer buffer)
	{
		// Only the first getLength bytes of the backing array belong to the answer.
		return Session.BytesToString(Arrays.copyOf(buffer.getData(), buffer.getLength()));
	}

	private static byte[] bytes(String hex)
	{
		// Two hex digits make one byte, so "00A4" gives 00 A4. An odd last digit is dropped, and a
		// non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
