/*
 * Abstract base for a smart-card reader link that keeps the open and power flags, the driver name,
 * type and address, and timeouts in milliseconds that the constructor sets to defaults.
 * setParameter and getParameter handle only power, TS timeout and reception time, all in memory. A
 * subclass such as I2CDrive calls them first and then handles its register-backed types itself.
 * Opening, closing and moving blocks are left to subclasses.
 */
package com.melsaren.smartos.physical;

import com.melsaren.smartos.exceptions.BadParameterException;
import com.melsaren.smartos.exceptions.BadParameterValueException;
import com.melsaren.smartos.exceptions.CardException;
import com.melsaren.smartos.exceptions.CommunicationException;
import com.melsaren.smartos.exceptions.TimeOutException;
import com.melsaren.smartos.util.Buffer;
import com.sun.opencard.common.OCFDebug;

public abstract class Drive
{
	/**
	 * When true, parameter traces go to OCFDebug, and any exception from that call is swallowed.
	 */
	boolean verbose = false;

	protected DriveListener m_rDriveListener;
	/**
	 * Each Drive's own flag, false until it opens.
	 */
	protected boolean m_bOpenned;

	protected long m_nTsTimeout;
	protected boolean m_bPower;
	protected long m_nReceptionTimeout;
	protected long m_nTransmitionTimeout;
	protected long m_nRegAccesTimeout;

	protected String DriverName;
	protected String DriverType;
	protected String DriverAddress;
	protected int comSpeed;

	private static final boolean DEFAULT_POWER              = false;	// default device power off
	private static final long DEFAULT_TS_TIMEOUT            = 100;		// default timeout for TS detection, in ms   = 0.1s
	private static final long DEFAULT_RECEPTION_TIMEOUT     = 4000;		// default BWT, in ms        = 4s
	private static final long DEFAULT_TRANSMITION_TIMEOUT   = 4000;		// default BGT + margin, in ms = 4s
	private static final long DEFAULT_REG_ACCESS_TIMEOUT    = 2000;		// default register WT  = 2s

	/**
	 * Name, type, address and comSpeed get no default, so setInitializer must run before an
	 * I2CDrive opens, since its open uses DriverAddress.
	 */
	public Drive()
	{
		m_bOpenned = false;
		m_bPower = DEFAULT_POWER;
		m_nTsTimeout = DEFAULT_TS_TIMEOUT;
		m_nReceptionTimeout = DEFAULT_RECEPTION_TIMEOUT;
		m_nTransmitionTimeout = DEFAULT_TRANSMITION_TIMEOUT;
		m_nRegAccesTimeout = DEFAULT_REG_ACCESS_TIMEOUT;

	}

	public abstract void close() throws CommunicationException, CardException, TimeOutException;
	public abstract void open() throws CommunicationException, CardException, TimeOutException;

	public void setInitializer(String driverName, String driverType, String driverAddress)
		throws CommunicationException, CardException
	{
		this.DriverName = driverName;
		this.DriverType = driverType;
		this.DriverAddress = driverAddress;
	}

	/**
	 * Types not listed here are ignored without error, so subclasses can take them after calling
	 * super.
	 */
	public void setParameter(byte paramType, long paramValue)
		throws CommunicationException, CardException, BadParameterException, BadParameterValueException, TimeOutException
	{
		switch(paramType)
		{
			case DriveParam.PLP_POWER:
				// Any nonzero value, negative ones included, turns power on.
				if (paramValue == 0)
					m_bPower = false;
				else
					m_bPower = true;
				break;

			case DriveParam.PLP_TS_TIMEOUT:
				// Integer division keeps whole units: 2500 is stored as 2, which getParameter then
				// reports as 2000.
				m_nTsTimeout = (paramValue/1000);
				break;

			case DriveParam.PLP_RECEPTIME:
				m_nReceptionTimeout = paramValue;
				if(verbose)
				{
					try
					{
					OCFDebug.debugln("setParameter::  PLP_RECEPTIME = " + paramValue);
					}
					catch(Exception e)
					{
					}
				}
	    			break;
		}
	}

	/**
	 * A result of -1 means a type this class leaves to subclasses; I2CDrive takes any non-positive
	 * result as that signal and looks the type up itself.
	 */
	public long getParameter(byte paramType)
		throws CommunicationException, CardException, BadParameterException, TimeOutException
	{
		switch(paramType)
		{
			case DriveParam.PLP_POWER:
				throw new BadParameterException("PLP_POWER is write only");
			case DriveParam.PLP_TS_TIMEOUT:
				return m_nTsTimeout*1000;

			case DriveParam.PLP_RECEPTIME:
				if(verbose)
				{
					try
					{
					OCFDebug.debugln("getParameter:: PLP_RECEPTIME = " + m_nReceptionTimeout);
					}
					catch(Exception e)
					{
					}
				}
				return m_nReceptionTimeout;
		}

	return -1;

	}

	public abstract void sendBlock(Buffer buffer)
		throws CommunicationException, CardException, TimeOutException;

	public abstract void receiveBlock(Buffer buffer)
		throws CommunicationException, CardException, TimeOutException;

	public abstract int getNumReceived() throws CommunicationException, CardException;

	public void setListener(DriveListener listener)
		throws CommunicationException, CardException, TimeOutException
	{
		this.m_rDriveListener = listener;
	}
}
