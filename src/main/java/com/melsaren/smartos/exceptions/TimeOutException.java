/*
 * Checked exception; the no-argument form leaves the message null.
 */
package com.melsaren.smartos.exceptions;

public class TimeOutException extends Exception
{
	public TimeOutException()
	{
		super();
	}
	public TimeOutException(String s)
	{
		super(s);
	}
}
