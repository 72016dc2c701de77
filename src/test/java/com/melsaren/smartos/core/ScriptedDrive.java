/*
 * Plays a scripted card for Session tests. A PLP_POWER of 2 queues the ATR, and each sendBlock
 * records the block as uppercase hex and queues the next scripted answer. receiveBlock hands out
 * queued bytes only in whole buffers. The received deque is the state that give and receiveBlock
 * share, and tests read sent and parameters afterwards to check what the protocol put on the wire
 * and which parameters it set.
 */
package com.melsaren.smartos.core;

import com.melsaren.smartos.Apdus;
import com.melsaren.smartos.exceptions.TimeOutException;
import com.melsaren.smartos.physical.Drive;
import com.melsaren.smartos.physical.DriveParam;
import com.melsaren.smartos.util.Buffer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * A Drive with a card whose bytes are given in advance: the ATR at each power-on, then the next
 * answer after each block sent. It records the blocks sent and the parameters set.
 */
class ScriptedDrive extends Drive
{
	final List<String> sent = new ArrayList<String>();
	final List<String> parameters = new ArrayList<String>();
	private final String atr;
	private final Deque<String> answers;
	/**
	 * Bytes the card has answered but the session has not read yet; an answer left over from one
	 * block is read as the start of the next.
	 */
	private final Deque<Byte> received = new ArrayDeque<Byte>();

	ScriptedDrive(String atr, String... answers)
	{
		this.atr = atr;
		// Answers are used in order, one for each sendBlock. Once they run out, a block gets no
		// answer and the next read times out, which the T=0 test where the card stops answering
		// relies on.
		this.answers = new ArrayDeque<String>(Arrays.asList(answers));
	}

	public void open()
	{
	}

	public void close()
	{
	}

	public void setParameter(byte type, long value)
	{
		parameters.add(type + "=" + value);
		// Each power-on adds a fresh copy of the ATR after whatever bytes are still queued.
		if (type == DriveParam.PLP_POWER && value == 2)
			give(atr);
	}

	public long getParameter(byte type)
	{
		// Fixed reader values: card state 1, speed code 5 and ETU 372. Every other parameter reads
		// 0.
		switch (type)
		{
			case DriveParam.PLP_CARDSTATE:
				return 1;
			case DriveParam.PLP_COMSPEED:
				return 5;
			case DriveParam.PLP_ETULENGTH:
				return 372;
			default:
				return 0;
		}
	}

	public void sendBlock(Buffer buffer)
	{
		sent.add(Apdus.hex(buffer));
		if (!answers.isEmpty())
			give(answers.poll());
	}

	public void receiveBlock(Buffer buffer) throws TimeOutException
	{
		// A read is never partial. With 3 bytes queued and a 4-byte buffer, this throws
		// TimeOutException and leaves all 3 bytes queued.
		if (received.size() < buffer.getCapacity())
			throw new TimeOutException();
		for (int i = 0; i < buffer.getCapacity(); i++)
			buffer.setByte(i, received.poll());
		buffer.setLength(buffer.getCapacity());
	}

	public int getNumReceived()
	{
		return received.size();
	}

	private void give(String bytes)
	{
		for (byte b : Apdus.hex(bytes))
			received.add(b);
	}
}
