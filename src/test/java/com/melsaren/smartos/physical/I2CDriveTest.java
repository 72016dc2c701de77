/*
 * Takes the whole caller path on an I2C reader: Session over I2CDrive, I2CMappingLayer and the
 * I2CReader named /dev/i2c-0, whose Card answers with the ATR that Apdus.open puts in the system
 * property. The device field reaches the same reader by name, so tests pull and insert the card
 * through it. Expected answers follow Card, whose memory is kept from one APDU to the next.
 */
package com.melsaren.smartos.physical;

import static com.melsaren.smartos.Apdus.card;
import static com.melsaren.smartos.Apdus.reader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melsaren.smartos.Apdus;
import com.melsaren.smartos.core.Parameters;
import com.melsaren.smartos.core.Session;
import com.melsaren.smartos.core.SessionListener;
import com.melsaren.smartos.exceptions.CardException;

import devices.I2CReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** What a caller does on an I2C reader: Session and I2CDrive over the mapping layer and card stand-ins. */
public class I2CDriveTest
{
	/**
	 * Same name the drive is opened on, so removeCard here acts on the reader the session uses.
	 */
	private final I2CReader device = I2CReader.get("/dev/i2c-0");
	private I2CDrive drive;
	private Session session;

	@After
	public void tearDown() throws Exception
	{
		// Puts the card back before closing, so a test that removed it leaves a card in for the
		// next one. Apdus.close also clears the ATR property.
		device.insertCard();
		Apdus.close(session);
	}

	private Session open(String atr) throws Exception
	{
		return session = Apdus.open(drive = new I2CDrive(), "i2c", "/dev/i2c-0", atr);
	}

	@Test
	public void opensOnTheDeviceWithTheCardStateFromItsEvent() throws Exception
	{
		open(SerialDriveTest.T0_ATR);
		assertEquals(1, session.getParameter(Parameters.CLP_CARDSTATE));
		session.close();
		session = null;
		I2CDrive none = new I2CDrive();
		// I2CMappingLayer throws I2CDeviceAccessException when I2CReader.get finds no device; the
		// test expects Session to report it with the message below.
		none.setInitializer("I2CDrive", "i2c", "/dev/none");
		try
		{
			new Session(none);
			fail("no such device");
		}
		catch (Exception expected)
		{
			assertEquals("Unable to open the session", expected.getMessage());
		}
	}

	@Test
	public void resetGivesTheAtr() throws Exception
	{
		open(SerialDriveTest.T0_ATR);
		assertEquals(SerialDriveTest.T0_ATR, reader(session, Session.CMD_RESET));
		// A protocol parameter of 1 means T=0 here: with no PTS needed, the value is the T number
		// plus one.
		assertEquals(1, session.getParameter(Parameters.CLP_PROTOCOL));
	}

	@Test
	public void ta1LeadsToAPtsAndTheNewEtu() throws Exception
	{
		open("3B1213534F");
		reader(session, Session.CMD_RESET);
		assertEquals("9000", card(session, "00B0000000"));
		// The ETU changes only after the first card exchange, so the PTS is expected then, not at
		// reset. Both the session and the drive must agree on the new length.
		assertEquals(94, session.getParameter(Parameters.CLP_ETULENGTH));
		assertEquals(94, drive.getParameter(DriveParam.PLP_ETULENGTH));
	}

	@Test
	public void t0UpdateThenReadBinary() throws Exception
	{
		open(SerialDriveTest.T0_ATR);
		reader(session, Session.CMD_RESET);
		assertEquals("9000", card(session, "00D6001002ABCD"));
		// D6 stores ABCD at offset 0x0010, and B0 with Le 2 at the same offset reads it back.
		assertEquals("ABCD9000", card(session, "00B0001002"));
	}

	@Test
	public void t1Exchange() throws Exception
	{
		open(SerialDriveTest.T1_ATR);
		reader(session, Session.CMD_RESET);
		assertEquals("9000", card(session, "00D6002002BEEF"));
		assertEquals("BEEF9000", card(session, "00B0002002"));
	}

	@Test
	public void deactivationGives9000() throws Exception
	{
		open(SerialDriveTest.T0_ATR);
		reader(session, Session.CMD_RESET);
		// The deactivation answer expected in the receive buffer is 9000.
		assertEquals("9000", reader(session, Session.CMD_DEACTIVATE_CONTACTS));
	}

	@Test
	public void insertionAndRemovalReachTheListener() throws Exception
	{
		final List<Byte> movements = new ArrayList<Byte>();
		open(SerialDriveTest.T0_ATR).setListener(new SessionListener()
		{
			public void cardMovement(byte cardState)
			{
				movements.add(cardState);
			}
		});
		device.removeCard();
		device.insertCard();
		// Removal is 0xA1 and insertion 0xA0. The check follows the calls with no wait, so the
		// listener must already have run when removeCard and insertCard return.
		assertEquals(Arrays.asList((byte) 0xA1, (byte) 0xA0), movements);
	}

	@Test
	public void resetWithNoCardEndsInCardException() throws Exception
	{
		open(SerialDriveTest.T0_ATR);
		// With no card, the power-on queues no ATR, and the reset is expected to end in
		// CardException.
		device.removeCard();
		try
		{
			reader(session, Session.CMD_RESET);
			fail("no card");
		}
		catch (CardException expected)
		{
		}
	}
}
