/*
 * Checks Session's parameter table, its ATR handler and its protocol against a ScriptedDrive with
 * a T=1 ATR and one scripted answer. JUnit builds a new instance for each test method, so each
 * test gets its own Session, opened here and not closed by any test.
 */
package com.melsaren.smartos.core;

import static com.melsaren.smartos.Apdus.card;
import static com.melsaren.smartos.Apdus.reader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melsaren.smartos.exceptions.BadParameterException;
import com.melsaren.smartos.exceptions.BadParameterValueException;
import com.melsaren.smartos.exceptions.CardException;
import com.melsaren.smartos.exceptions.CommunicationException;
import com.melsaren.smartos.exceptions.TimeOutException;
import com.melsaren.smartos.physical.Drive;
import com.melsaren.smartos.util.Buffer;

import org.junit.Test;

/** Session parameters, and the ATR handler and protocol that a caller sets. */
public class SessionTest
{
	private final Session session;

	public SessionTest() throws Exception
	{
		// B012349000 is what a T=0 card sends after a bare header: the INS as procedure byte, then
		// the data 1234 and 9000. Only the last test gets that far.
		session = new Session(new ScriptedDrive("3B800181", "B012349000"));
	}

	@Test
	public void parametersReadBackAndRefuseWhatTheyMust() throws Exception
	{
		session.setParameter(Parameters.CLP_CWT, 123456789L);
		assertEquals(123456789L, session.getParameter(Parameters.CLP_CWT));
		session.setParameter(Parameters.CLP_IFSD, 32);
		assertEquals(32, session.getParameter(Parameters.CLP_IFSD));
		session.setParameter(Parameters.CLP_NAD, 0x12);
		assertEquals(0x12, session.getParameter(Parameters.CLP_NAD));
		session.setParameter(Parameters.CLP_EDC, 1);
		assertEquals(1, session.getParameter(Parameters.CLP_EDC));
		// Two refusals are expected. An id that is read-only or unknown, such as 16, gives
		// BadParameterException, while a known id with a value out of range gives
		// BadParameterValueException.
		refused(Parameters.CLP_VERSION, 1, BadParameterException.class);
		refused(Parameters.CLP_CARDSTATE, 0, BadParameterException.class);
		refused(Parameters.CLP_BGT, 128, BadParameterValueException.class);
		refused(Parameters.CLP_EDC, 2, BadParameterValueException.class);
		refused((byte) 16, 0, BadParameterException.class);
		try
		{
			session.getParameter((byte) 16);
			fail("unknown id read");
		}
		catch (BadParameterException expected)
		{
		}
	}

	/**
	 * fail throws AssertionError, which is not an Exception, so it escapes the catch and fails the
	 * test. The class comparison is exact, so a subclass of the expected exception also fails.
	 */
	private void refused(byte id, long value, Class<? extends Exception> exception)
	{
		try
		{
			session.setParameter(id, value);
			fail("parameter " + id + " took " + value);
		}
		catch (Exception e)
		{
			assertEquals(exception, e.getClass());
		}
	}

	static class CountingATR extends SpecificATR
	{
		int resets;

		void reset(boolean warm, Buffer historical, Buffer atr, Drive drive) throws CardException, CommunicationException, BadParameterValueException, TimeOutException
		{
			resets++;
			// Delegates after counting, so the ATR is still parsed as the plain handler parses it.
			super.reset(warm, historical, atr, drive);
		}
	}

	@Test
	public void theAtrHandlerSetBeforeOrAfterAResetIsTheOneUsed() throws Exception
	{
		CountingATR first = new CountingATR();
		CountingATR second = new CountingATR();
		session.setATR(first);
		reader(session, Session.CMD_RESET);
		session.setATR(second);
		assertEquals("3B800181", reader(session, Session.CMD_RESET));
		// Each handler counts one reset: a handler set with setATR is used from the next reset,
		// and the one it replaces is not called again.
		assertEquals(1, first.resets);
		assertEquals(1, second.resets);
	}

	@Test
	public void aProtocolSetAfterAResetCarriesTheNextExchange() throws Exception
	{
		try
		{
			// Before any reset, setProtocol is expected to throw CardException.
			session.setProtocol(new ProtocolT0());
			fail("no reset yet");
		}
		catch (CardException expected)
		{
		}
		reader(session, Session.CMD_RESET);
		// the ATR names T=1, but the T=0 protocol set sends a bare header, and takes the answer
		session.setProtocol(new ProtocolT0());
		assertEquals("12349000", card(session, "00B0000002"));
	}
}
