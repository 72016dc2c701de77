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
	private volatile Thread m_rThread = null;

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
		Thread thread = m_rThread;
		if (thread != null) // If there is a running timer
		{
			try
			{
				thread.interrupt();
				// join waits for the thread to finish, so no TimerEnd call starts after stop
				// returns.
				thread.join();
			}
			catch (InterruptedException i_exception)
			{
				// The caller's own interrupt is kept for it to see.
				Thread.currentThread().interrupt();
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
			// Clearing the reference lets a later stop skip a timer that has already finished; a
			// newer timer started meanwhile keeps its reference.
			if (m_rThread == Thread.currentThread()) m_rThread = null;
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
