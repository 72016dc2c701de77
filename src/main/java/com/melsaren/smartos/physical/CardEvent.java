package com.melsaren.smartos.physical;

/**
 * Class CardEvent
 * Implements runnable to trigger the card events in the serial implementation
 * of SmartOS.  Note the I2C implementations have their own card event
 * implementation.
 *
 */
public class CardEvent implements Runnable
{
	//  SerialReader associated with CardEvent.
	protected SerialLinkListener serialDrv=null;
	
	// The card movement status
	private byte cardStatus;

	private Thread m_rThread = null;

	public CardEvent(SerialLinkListener serialLink)
	{
		serialDrv=serialLink;
		m_rThread = null;
	}

	/**
	 * stop()
	 * public method to stop the thread at any point time, this method can be
	 * called for stopping the card reader driver
	 */
	public synchronized void stop()
	{
		// Only drops the reference. A thread that has already started still delivers its
		// cardMovement call.
		m_rThread = null;
	}

	/**
	 * start()
	 * public method to start the thread corresponding to the card status
	 * sent in the parameter
	 * @param status card status - in or out.
	 */
	public synchronized void start(byte status)
	{
		// cardStatus is one shared field. A second start before the first thread runs changes the
		// status that both threads report.
		cardStatus = status;
		// Each start makes a new thread, so the listener is called off the caller's thread and
		// does not block it.
		m_rThread = new Thread(this);
		Thread.yield();
		m_rThread.start();
	}

	/**
	 * run()
	 * method coming from the Runnable interface implementation. This method
	 * supposes a start has been performed before, call it has to be made
	 * by the system when the thread is scheduled to run
	 */
	public synchronized void run()
	{
		// Because run is synchronized, it waits until start has released the lock before calling
		// the listener.
		serialDrv.cardMovement(cardStatus);
	}

}
