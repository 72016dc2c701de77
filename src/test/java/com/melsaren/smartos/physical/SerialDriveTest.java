/*
 * Takes the whole caller path on a serial reader: Session over SerialDrive and the reader named
 * COM1, reached through javax.comm. It checks the parameters the ATR gives, the PTS, the T=0
 * cases, T=1 chaining, and card and reader events on the listener. The device field lets a test
 * pull the card or unplug the reader. tearDown puts the card back and Apdus.close clears the ATR
 * property, so no test inherits another's card state. T0_ATR and T1_ATR are also used by
 * I2CDriveTest.
 */
package com.melsaren.smartos.physical;

import static com.melsaren.smartos.Apdus.card;
import static com.melsaren.smartos.Apdus.reader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melsaren.smartos.Apdus;
import com.melsaren.smartos.core.Parameters;
import com.melsaren.smartos.core.Session;
import com.melsaren.smartos.core.SessionListener;
import com.melsaren.smartos.exceptions.CardException;

import devices.SerialReader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.junit.After;
import org.junit.Test;

/** What a caller does on a serial reader: Session and SerialDrive over the javax.comm, reader and card stand-ins. */
public class SerialDriveTest
{
	static final String T0_ATR = "3BC2024014534F";		// TC1 = 2 (EGT), TC2 = 0x14 (WI)
	static final String T1_ATR = "3B8281311045534F7B";	// T=1, TA3 = 16 (IFSC), TB3 = 0x45

	/**
	 * Same name the drive opens, so card and cable actions here reach the session's reader.
	 */
	private final SerialReader device = SerialReader.get("COM1");
	private SerialDrive drive;
	private Session session;

	@After
	public void tearDown() throws Exception
	{
		device.insertCard();
		Apdus.close(session);
	}

	private Session open(String atr) throws Exception
	{
		return session = Apdus.open(drive = new SerialDrive(), "serial", "COM1", atr);
	}

	@Test
	public void opensAtTheReadersSpeedAndOpensAgainAfterClose() throws Exception
	{
		open(T0_ATR);
		// a second reader's drive leaves this one open
		new I2CDrive();
		// firmware 48 makes the link step down from 115200, which the reader takes
		assertEquals(5, drive.getParameter(DriveParam.PLP_COMSPEED));
		assertEquals(1, session.getParameter(Parameters.CLP_CARDSTATE));
		session.close();
		session = null;
		// a reader that answers at no speed: the session is refused and the port freed
		device.unplug();
		try
		{
			open(T0_ATR);
			fail("no reader");
		}
		catch (Exception expected)
		{
			assertEquals("Unable to open the session", expected.getMessage());
		}
		finally
		{
			// Plugging back in finally leaves the reader usable even when the assertion fails,
			// both for the open below and for later tests.
			device.plug();
		}
		// A successful open after the refused one shows that the refusal freed the port.
		open(T0_ATR);
	}

	@Test
	public void coldAndWarmResetGiveTheAtrAndItsValues() throws Exception
	{
		open(T0_ATR);
		assertEquals(T0_ATR, reader(session, Session.CMD_RESET));
		assertEquals(1, session.getParameter(Parameters.CLP_PROTOCOL));
		// CWT is 960 × WI × 372, with WI = 0x14 = 20 from TC2: 960 × 20 × 372 = 7,142,400.
		assertEquals(960 * 0x14 * 372, session.getParameter(Parameters.CLP_CWT));
		// The guard time is a base of 14 plus the extra guard time from TC1 = 2.
		assertEquals(14 + 2, session.getParameter(Parameters.CLP_CGT));
		assertEquals(372, session.getParameter(Parameters.CLP_ETULENGTH));
		// ETU 372 holds because the ATR has no TA1, and convention 0 goes with TS = 3B.
		assertEquals(0, session.getParameter(Parameters.CLP_CONV));
		// A warm reset is expected to give the same ATR and leave the card ready for an exchange.
		assertEquals(T0_ATR, reader(session, Session.CMD_WARMRESET));
		assertEquals("9000", card(session, "00B0000000"));
	}

	@Test
	public void aWrongTckOrTsEndsInCardException() throws Exception
	{
		// T1_ATR with TCK 00 instead of 7B, so the XOR from T0 through TCK is no longer zero.
		open("3B8281311045534F00");
		try
		{
			reader(session, Session.CMD_RESET);
			fail("wrong TCK");
		}
		catch (CardException expected)
		{
		}
		// Set directly, since the card reads the property again at each reset. TS 3C is neither 3B
		// nor 3F.
		System.setProperty("smartos.card.atr", "3C025350");
		try
		{
			reader(session, Session.CMD_RESET);
			fail("wrong TS");
		}
		catch (CardException expected)
		{
		}
	}

	@Test
	public void ta1LeadsToAPtsAndTheNewEtu() throws Exception
	{
		open("3B1213534F");
		reader(session, Session.CMD_RESET);
		// After reset a PTS is pending, and the ETU changes only once the first APDU has been
		// exchanged.
		assertEquals(1, session.getParameter(Parameters.CLP_PTSNECESSARY));
		assertEquals("9000", card(session, "00B0000000"));
		assertEquals(94, session.getParameter(Parameters.CLP_ETULENGTH));
		assertEquals(94, drive.getParameter(DriveParam.PLP_ETULENGTH));
	}

	@Test
	public void deactivationPowersTheCardOff() throws Exception
	{
		open(T0_ATR);
		reader(session, Session.CMD_RESET);
		// Vcc on after reset and off after deactivation is read back through the drive's register
		// field.
		assertEquals(1, drive.getParameter(DriveParam.PLP_PINVCC));
		assertEquals("9000", reader(session, Session.CMD_DEACTIVATE_CONTACTS));
		assertEquals(0, drive.getParameter(DriveParam.PLP_PINVCC));
		// a one-bit field of a register is written in its place
		drive.setParameter(DriveParam.PLP_PINVCC, 1);
		assertEquals(1, drive.getParameter(DriveParam.PLP_PINVCC));
	}

	@Test
	public void t0CarriesTheFourCases() throws Exception
	{
		open(T0_ATR);
		reader(session, Session.CMD_RESET);
		// Case 3: data, no Le, answer 9000. Next, case 2 reads the 4 bytes back. The SELECT with
		// data is answered 61 02 by the card, so CAFE9000 is expected only if the session fetches
		// it with GET RESPONSE. A 4-byte case 1 gives 9000, and an unknown INS passes 6D00
		// through.
		assertEquals("9000", card(session, "00D6000004CAFEBABE"));
		assertEquals("CAFEBABE9000", card(session, "00B0000004"));
		assertEquals("CAFE9000", card(session, "00A4040002CAFE"));
		assertEquals("9000", card(session, "00A40000"));
		assertEquals("6D00", card(session, "00CA0000"));
		try
		{
			// A command shorter than the 4-byte header is expected to be refused with
			// CardException.
			card(session, "00B000");
			fail("a 3-byte command");
		}
		catch (CardException expected)
		{
		}
	}

	@Test
	public void t1ChainsACommandLongerThanTheIfsc() throws Exception
	{
		open(T1_ATR);
		reader(session, Session.CMD_RESET);
		assertEquals(2, session.getParameter(Parameters.CLP_PROTOCOL));
		assertEquals(16, session.getParameter(Parameters.CLP_IFSC));
		// 4 header bytes, Lc and 20 data bytes make 25, more than IFSC 16, so the command must go
		// in chained blocks. The data 00..13 lands at offset 0.
		assertEquals("9000", card(session, "00D6000014000102030405060708090A0B0C0D0E0F10111213"));
		// Offset 0x0F with Le 4 reads 0F 10 11 12 from the chained write.
		assertEquals("0F1011129000", card(session, "00B0000F04"));
		assertEquals("CAFE9000", card(session, "00A4040002CAFE02"));
		// an answer longer than the IFSC, within the reader's IFSD
		assertEquals("000102030405060708090A0B0C0D0E0F101112139000", card(session, "00B0000014"));
		// the default IFSC, 254, above a signed byte
		System.setProperty("smartos.card.atr", "3B800181");
		// The new ATR has no TA3, so the IFSC falls back to 254.
		reader(session, Session.CMD_WARMRESET);
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < 250; i++)
			data.append(String.format("%02X", i));
		// 4 + 1 + 250 = 255 bytes, again above the IFSC of 254, with Lc 0xFA = 250.
		assertEquals("9000", card(session, "00D60000FA" + data));
		// Offset 0xF6 = 246 with Le 4 reads F6 F7 F8 F9.
		assertEquals("F6F7F8F99000", card(session, "00B000F604"));
	}

	@Test
	public void cardMovementAndTheReaderUnpluggedReachTheListener() throws Exception
	{
		// Events are taken with a timed poll, so they may come after the call that causes them has
		// returned.
		final BlockingQueue<Byte> movements = new LinkedBlockingQueue<Byte>();
		open(T0_ATR).setListener(new SessionListener()
		{
			public void cardMovement(byte cardState)
			{
				movements.add(cardState);
			}
		});
		device.removeCard();
		assertEquals((Byte) (byte) 0xA1, movements.poll(5, TimeUnit.SECONDS));
		try
		{
			reader(session, Session.CMD_RESET);
			fail("no card");
		}
		catch (CardException expected)
		{
		}
		device.insertCard();
		assertEquals((Byte) (byte) 0xA0, movements.poll(5, TimeUnit.SECONDS));
		device.unplug();
		// Unplugging the reader is reported as a removal, 0xA1, and plugging it back in as an
		// insertion, 0xA0, with a longer 15-second wait for the replug.
		assertEquals((Byte) (byte) 0xA1, movements.poll(5, TimeUnit.SECONDS));
		device.plug();
		assertEquals((Byte) (byte) 0xA0, movements.poll(15, TimeUnit.SECONDS));
		assertEquals(T0_ATR, reader(session, Session.CMD_RESET));
	}

	@Test
	public void getCommIdFindsTheFreePort() throws Exception
	{
		// With COM1 free, GetCommID gives its name. While another owner holds it through
		// javax.comm, it gives null, and finally releases it for later tests.
		assertEquals("COM1", new GetCommID().checkForCommID());
		SerialPort held = (SerialPort) CommPortIdentifier.getPortIdentifier("COM1").open("another program", 0);
		try
		{
			assertNull(new GetCommID().checkForCommID());
		}
		finally
		{
			held.close();
		}
	}
}
