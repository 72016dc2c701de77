/*
 * Stand-in for an exception of Sun's SCM I2C mapping layer, which no registry serves:
 * the card did not answer in time.
 */
package com.sun.opencard.terminal.scm.SCMI2c;

public class I2CTimeoutException extends Exception
{
	public I2CTimeoutException(String message)
	{
		super(message);
	}
}
