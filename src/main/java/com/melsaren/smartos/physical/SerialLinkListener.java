package com.melsaren.smartos.physical;

/**
 * Interface SerialLinkListener
 *
 * This interface is defined in order to have a listener prototype for any
 * event coming from a serial link for its own DriverListener.
 *
 * At this time, only a card movement event to be taken in
 * account by the driver.
 *
 */
public interface SerialLinkListener
{
	/**
	 * public method which be called when occurs a card movement. This
	 * method is similar to a DriverListener method but to fit with the
	 * serial link prototype
	 * @param cardStatus the basic card status, such as defined in
	 * opencard.core.terminal.CardTerminalSlot
	 */
	public void cardMovement(byte cardStatus);

}
