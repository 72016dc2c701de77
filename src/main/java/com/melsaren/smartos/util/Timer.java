package com.melsaren.smartos.util;

/**
 * <p>
 * When a Timer is started it waits for a specified period of time and calls
 * an interface when the timer has expired.
 * </p>
 * 
 * @see java.lang.Runnable
 */
public class Timer implements Runnable
{
	private boolean verbose = false;

	// Timer length, once this period of time expires something must happen
	private long m_nDelay = 0;

	// Thread
	private Thread m_rThread = null;

	// What listens for the timer expiring
	private TimerListener m_rListener = null;

	// Not used.
	private long m_rSleepTime = 5;

	/**
	 * <p>
	 * The constructor of the Timer just sets the listener and marks the timer
	 * thread as not running.
	 * </p>
	 * 
	 * @param rListener
	 *            This is the listener or control that the timer class shall
	 *            sound an event to when the timer has expired.
	 */
	public Timer(TimerListener rListener)
	{
		debug("new instance");
		m_rListener = rListener;
		m_rThread = null;
	}

	/**
	 * <p>
	 * This method starts a new background thread for the timer each time it
	 * is called.
	 * </p>
	 * 
	 * @param nDelay
	 *            The timer expires after twice this many milliseconds.
	 */
	public void start(long nDelay)
	{
		debug("Thread start ");
		m_nDelay = nDelay;
		// Each call makes a new thread and replaces the reference, so stop only reaches the most
		// recent one.
		m_rThread = new Thread(this);
		Thread.yield();

		m_rThread.start();
	}

	/**
	 * <p>
	 * This interrupts the timer thread, if there is one, and waits for it to
	 * finish.
	 * </p>
	 */
	public void stop()
	{
		if (m_rThread != null) // If there is a running timer
		{
			try
			{
				m_rThread.interrupt();
				// join waits for the thread to finish, so no TimerEnd call starts after stop
				// returns.
				m_rThread.join();
			}
			catch (Exception i_exception)
			{
			}
		}

	}

	/**
	 * <p>
	 * The method that is run by the timer thread. It sleeps for twice the
	 * requested delay and once that period of time has elapsed the event is
	 * generated for the listener.
	 * </p>
	 */
	public void run()
	{
		try
		{
			// Sleeps twice the given delay; for example start(500) fires after about 1000 ms.
			Thread.sleep(m_nDelay * 2);

			if (m_rListener != null)
			{
				m_rListener.TimerEnd();
			}
		}
		catch (InterruptedException i_exception)
		{
			// An interrupted timer returns without calling the listener.
			return;
		}
		finally
		{
			// Clearing the reference lets a later stop skip a timer that has already finished.
			m_rThread = null;
		}

	}

	/**
	 * <p>
	 * Prints the line only when verbose is set.
	 * </p>
	 */
	void debug(String textLine)
	{
		if (verbose == true) System.out.println("timer : " + textLine);
	}
}
