/*
 * Stand-in for an exception of Sun's SCM I2C mapping layer, which no registry serves:
 * no card is in the reader.
 */
package com.sun.opencard.terminal.scm.SCMI2c;

public class I2CNoCardException extends Exception
{
	public I2CNoCardException(String message)
	{
		super(message);
	}
}
