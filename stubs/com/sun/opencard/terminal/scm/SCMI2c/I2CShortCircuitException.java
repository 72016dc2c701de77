/*
 * Stand-in for an exception of Sun's SCM I2C mapping layer, which no registry serves:
 * the card contacts are short-circuited.
 */
package com.sun.opencard.terminal.scm.SCMI2c;

public class I2CShortCircuitException extends Exception
{
	public I2CShortCircuitException(String message)
	{
		super(message);
	}
}
