/*
 * Checked exception; the no-argument form leaves the message null.
 */
package com.melsaren.smartos.exceptions;

public class CardException extends Exception
{
	public CardException()
	{
		super();
	}
	public CardException(String s)
	{
		super(s);
	}
}
