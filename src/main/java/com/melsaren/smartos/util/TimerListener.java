package com.melsaren.smartos.util;

/**
 * <p>
 * The interface for the timer which the Timer class uses to generate a timer
 * event.
 * </p>
 * 
 * @see com.melsaren.smartos.util.Timer
 */
public interface TimerListener
{

	/**
	 * <p>
	 * This is the method that must be implemented to capture the event that the
	 * Timer has expired.
	 * </p>
	 */
	public void TimerEnd();
}
