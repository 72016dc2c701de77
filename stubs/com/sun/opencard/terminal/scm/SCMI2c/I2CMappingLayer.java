/*
 * Stand-in for Sun's SCM I2C mapping layer, which no registry serves. It opens on a device name
 * and drives the I2C reader stand-in of that name (devices.I2CReader). The registers that I2CDrive
 * addresses are plain storage, but for the ETU length: 372 at open and again after each ATR.
 * Power management 2 powers the card, which answers its ATR, and 1 powers it down; blocks go to
 * the card, and its answer waits here until it is received.
 */
package com.sun.opencard.terminal.scm.SCMI2c;

import devices.I2CReader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class I2CMappingLayer
{
	private static final int[] ADDRESSES = {0, 2, 4, 8, 10, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25};

	private final I2CReader reader;
	private final Map<Integer, Long> registers = new HashMap<Integer, Long>();
	private final Deque<Byte> received = new ArrayDeque<Byte>();
	private int receiveTimeout = 4000;

	public I2CMappingLayer(String device, I2CCardMovementListener listener)
		throws I2CDeviceAccessException, I2CErrorException
	{
		reader = I2CReader.get(device);
		if (reader == null)
			throw new I2CDeviceAccessException("no I2C device " + device);
		for (int address : ADDRESSES)
			registers.put(address, 0L);
		registers.put(0, 372L);
		reader.open(listener);
	}

	public int getNumReceived() throws I2CErrorException, I2CDeviceAccessException
	{
		synchronized (reader)
		{
			return received.size();
		}
	}

	public void setReceiveTimeout(int ms) throws I2CDeviceAccessException, I2CErrorException
	{
		receiveTimeout = ms;
	}

	/** Sending to the card stand-in never waits, so there is nothing to time out. */
	public void setSendTimeout(int ms) throws I2CDeviceAccessException, I2CErrorException
	{
	}

	public void cardPowerManagement(int action) throws I2CDeviceAccessException, I2CErrorException
	{
		synchronized (reader)
		{
			received.clear();
			if (action == 1)
				reader.card.powerOff();
			else if (action == 2 && reader.isCardIn())
			{
				registers.put(0, 372L);		// the ETU length, learnt from the ATR
				keep(reader.card.reset());
			}
		}
	}

	public void writeRegister(int address, long value)
		throws I2CIllegalRegisterException, I2CErrorException, I2CDeviceAccessException
	{
		check(address);
		registers.put(address, value);
	}

	public long readRegister(int address)
		throws I2CIllegalRegisterException, I2CErrorException, I2CDeviceAccessException
	{
		check(address);
		return registers.get(address);
	}

	/** The stand-in card never shorts its contacts. */
	public void checkShortCircuit() throws I2CErrorException, I2CShortCircuitException, I2CDeviceAccessException
	{
	}

	public int sendBlock(byte[] data)
		throws I2CNoCardException, I2CTimeoutException, I2CErrorException, I2CDeviceAccessException
	{
		synchronized (reader)
		{
			if (!reader.isCardIn())
				throw new I2CNoCardException("no card");
			keep(reader.card.receive(data));
			return data.length;
		}
	}

	/** Fills all of data from the card's answer, or fails once the receive timeout has passed. */
	public void receiveBlock(byte[] data)
		throws I2CNoCardException, I2CTimeoutException, I2CErrorException, I2CDeviceAccessException
	{
		synchronized (reader)
		{
			if (!reader.isCardIn())
				throw new I2CNoCardException("no card");
			if (received.size() < data.length)
			{
				try
				{
					Thread.sleep(receiveTimeout);
				}
				catch (InterruptedException e)
				{
				}
				throw new I2CTimeoutException(received.size() + " of " + data.length + " bytes received");
			}
			for (int i = 0; i < data.length; i++)
				data[i] = received.poll();
		}
	}

	private void keep(byte[] answer)
	{
		for (byte b : answer)
			received.add(b);
	}

	private void check(int address) throws I2CIllegalRegisterException
	{
		if (!registers.containsKey(address))
			throw new I2CIllegalRegisterException("no register at " + address);
	}
}
