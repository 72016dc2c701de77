/*
 * Checked exception; the no-argument form leaves the message null.
 */
package com.melsaren.smartos.exceptions;

public class CommunicationException extends Exception
{
	public CommunicationException()
	{
		super();
	}
	public CommunicationException(String s)
	{
		super(s);
	}
}
