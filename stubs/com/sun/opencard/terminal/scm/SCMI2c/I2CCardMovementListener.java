/*
 * Stand-in for the listener interface of Sun's SCM I2C mapping layer, which no registry serves.
 */
package com.sun.opencard.terminal.scm.SCMI2c;

public interface I2CCardMovementListener
{
	/** Called with true when a card is inserted (and at open when one is in), false when it is removed. */
	void cardMovement(boolean insert);
}
