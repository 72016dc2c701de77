package com.melsaren.smartos.core;

import static com.melsaren.smartos.Apdus.card;
import static com.melsaren.smartos.Apdus.reader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaren.smartos.exceptions.TimeOutException;

import org.junit.Test;

/** The T=0 and T=1 rules that the card stand-in never calls on, through a scripted card. */
public class ProtocolRulesTest
{
	/**
	 * TD1 names T=1 and there is no TA3, so the card's IFSC is the default.
	 */
	private static final String T1_ATR = "3B800181";

	@Test
	public void t1GrantsAWtxRequestAndWaitsLonger() throws Exception
	{
		// The card answers the first block with an S-block asking for WTX 2, then with the I-block
		// carrying 12 34 90 00.
		ScriptedDrive drive = new ScriptedDrive(T1_ATR, "00C30102C0", "00000412349000B2");
		Session session = new Session(drive);
		reader(session, Session.CMD_RESET);
		assertEquals("12349000", card(session, "00B0000002"));
		// NAD 00, PCB 00 (send sequence 0), LEN 05, the APDU, then the LRC.
		assertEquals("00000500B0000002B7", drive.sent.get(0));
		assertEquals("00E30102E0", drive.sent.get(1));
		// the default BWT gives 2048 ms, times 3 + WTX
		assertTrue(drive.parameters.contains("15=" + 2048 * (3 + 2)));
	}

	@Test
	public void t1SendsAnRBlockAfterABadBlock() throws Exception
	{
		// a bad LRC, then a PCB that no block has, each followed by the block sent again
		ScriptedDrive drive = new ScriptedDrive(T1_ATR, "0000029000FF", "000002900092", "00F000F0", "0040029000D2");
		Session session = new Session(drive);
		reader(session, Session.CMD_RESET);
		assertEquals("9000", card(session, "00A40000"));
		// After the bad LRC, an R-block with N(R) 0 flags an EDC error.
		assertEquals("00810081", drive.sent.get(1));
		assertEquals("9000", card(session, "00A40000"));
		// The second exchange expects N(R) 1. A PCB that no block has is flagged as another error
		// (2), not as an EDC error.
		assertEquals("00920092", drive.sent.get(3));
	}

	@Test
	public void t1StepsBackOnceToResendAChainedBlock() throws Exception
	{
		// IFSC 4: a bad LRC, the card's R-block asking for block 0 again, then acknowledgements
		ScriptedDrive drive = new ScriptedDrive("3B8081110414", "009000FF", "00810081", "00900090", "00800080", "000002900092");
		Session session = new Session(drive);
		reader(session, Session.CMD_RESET);
		assertEquals("9000", card(session, "00D60000050102030405"));
		// The card's R-block for block 0 makes the reader resend the first chained block (PCB 20).
		// It then goes on with block 1 (PCB 60) and the last, unchained block.
		assertEquals("00200400D60000F2", drive.sent.get(2));
		assertEquals("0060040501020361", drive.sent.get(3));
		assertEquals("000002040503", drive.sent.get(4));
	}

	@Test
	public void t0EndsInTheDrivesErrorWhenTheCardStopsAnswering() throws Exception
	{
		// No answers are scripted, so the first receive throws TimeOutException, which reaches the
		// caller unchanged.
		Session session = new Session(new ScriptedDrive("3B00"));
		reader(session, Session.CMD_RESET);
		try
		{
			card(session, "00D6000002ABCD");
			fail("no answer taken as one");
		}
		catch (TimeOutException expected)
		{
		}
	}

	@Test
	public void t0WaitsThroughNullBytes() throws Exception
	{
		// 60 is a NULL procedure byte and B0 the INS acknowledgement. Nulls before the data and
		// before the status bytes are skipped.
		ScriptedDrive drive = new ScriptedDrive("3B00", "60B0123460609000");
		Session session = new Session(drive);
		reader(session, Session.CMD_RESET);
		assertEquals("12349000", card(session, "00B0000002"));
	}
}
