/*
 * Stand-in for the smart card (a device), used by both reader stand-ins.
 * Its ATR comes from the system property smartos.card.atr (hex), read at each reset, so a run can
 * give a T=0 or a T=1 card. After the ATR it echoes a valid PTS request; T=0 and T=1 carry a small
 * APDU set: UPDATE BINARY (D6) stores data at offset P1P2, READ BINARY (B0) gives back Le stored
 * bytes, SELECT (A4) answers its own data, GET RESPONSE (C0) gives a T=0 card's pending answer,
 * and any other INS gives 6D 00. Every answer is computed from what the card is sent.
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class Card
{
	/** A T=0 card without interface bytes; the two historical bytes are arbitrary. */
	public static final String DEFAULT_ATR = "3B025350";

	private final byte[] memory = new byte[256];
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();
	private final ByteArrayOutputStream apdu = new ByteArrayOutputStream();
	private boolean powered;
	private boolean ptsAllowed;
	private int protocol;
	private byte[] header;
	private byte[] pending;
	private byte[] lastBlock;
	private int sendSequence;
	private int receiveSequence;

	/** Reset (cold or warm): the card starts again and answers its ATR. */
	public synchronized byte[] reset()
	{
		byte[] atr = hex(System.getProperty("smartos.card.atr", DEFAULT_ATR));
		powered = true;
		ptsAllowed = true;
		protocol = firstProtocol(atr);
		input.reset();
		apdu.reset();
		header = null;
		pending = new byte[] {(byte) 0x90, 0x00};
		lastBlock = new byte[0];
		sendSequence = 0;
		receiveSequence = 0;
		return atr;
	}

	public synchronized void powerOff()
	{
		powered = false;
	}

	/** Takes bytes from the reader and returns the card's answer to them (often nothing yet). */
	public synchronized byte[] receive(byte[] bytes)
	{
		if (!powered || bytes.length == 0)
			return new byte[0];
		input.write(bytes, 0, bytes.length);
		byte[] in = input.toByteArray();
		byte[] answer;
		if (ptsAllowed && in[0] == (byte) 0xFF)
			answer = pts(in);
		else if (protocol == 1)
			answer = t1(in);
		else
			answer = t0(in);
		if (answer == null)
			return new byte[0];
		// A unit is complete: what is left of the chunk is dropped, since the reader waits for
		// this answer before sending more.
		input.reset();
		ptsAllowed = false;
		return answer;
	}

	private byte[] pts(byte[] in)
	{
		if (in.length < 2 || in.length < 3 + Integer.bitCount(in[1] & 0x70))
			return null;
		byte[] request = Arrays.copyOf(in, 3 + Integer.bitCount(in[1] & 0x70));
		if (lrc(request, request.length) != 0)
			return new byte[0];
		protocol = request[1] & 0x0F;
		return request;
	}

	private byte[] t0(byte[] in)
	{
		if (header == null)
		{
			if (in.length < 5)
				return null;
			header = Arrays.copyOf(in, 5);
			if (takesData(header[1]) && header[4] != 0)
				return new byte[] {header[1]};		// procedure byte: send all the data
			in = new byte[0];
		}
		byte[] command = header;
		int length = command[4] & 0xFF;
		if (takesData(command[1]))
		{
			if (in.length < length)
				return null;
			header = null;
			byte[] answer = execute(command[1], command, Arrays.copyOf(in, length), length);
			if (answer.length == 2)
				return answer;
			pending = answer;
			return new byte[] {0x61, (byte) (answer.length - 2)};
		}
		header = null;
		byte[] answer = execute(command[1], command, new byte[0], length);
		if (answer.length == 2)
			return answer;
		return concat(new byte[] {command[1]}, answer);
	}

	/** The T=0 commands whose P3 counts bytes sent to the card. */
	private static boolean takesData(byte ins)
	{
		return ins == (byte) 0xD6 || ins == (byte) 0xA4;
	}

	private byte[] t1(byte[] in)
	{
		if (in.length < 4 || in.length < 4 + (in[2] & 0xFF))
			return null;
		int length = in[2] & 0xFF;
		int pcb = in[1] & 0xFF;
		byte nad = (byte) ((in[0] & 0x0F) << 4 | (in[0] & 0xF0) >> 4);
		if (lrc(in, 4 + length) != 0)
			return block(nad, 0x81 | receiveSequence << 4, new byte[0]);
		byte[] information = Arrays.copyOfRange(in, 3, 3 + length);
		if ((pcb & 0x80) == 0)
		{
			if ((pcb >> 6 & 1) != receiveSequence)
				return block(nad, 0x82 | receiveSequence << 4, new byte[0]);
			receiveSequence ^= 1;
			apdu.write(information, 0, length);
			if ((pcb & 0x20) != 0)
				return lastBlock = block(nad, 0x80 | receiveSequence << 4, new byte[0]);
			byte[] command = apdu.toByteArray();
			apdu.reset();
			lastBlock = block(nad, sendSequence << 6, answerT1(command));
			sendSequence ^= 1;
			return lastBlock;
		}
		if ((pcb & 0xC0) == 0x80)
			return lastBlock;		// the reader asks for the last block again
		return lastBlock = block(nad, pcb | 0x20, information);	// S-block response
	}

	/** Splits a T=1 APDU: CLA INS P1 P2 [Lc data] [Le]. */
	private byte[] answerT1(byte[] command)
	{
		if (command.length < 4)
			return new byte[] {0x67, 0x00};
		int lc = command.length > 5 ? command[4] & 0xFF : 0;
		if (command.length < 5 + lc && lc > 0)
			return new byte[] {0x67, 0x00};
		int le = -1;
		if (command.length == 5)
			le = command[4] & 0xFF;
		else if (command.length == 6 + lc && lc > 0)
			le = command[5 + lc] & 0xFF;
		return execute(command[1], command, lc > 0 ? Arrays.copyOfRange(command, 5, 5 + lc) : new byte[0], le);
	}

	/** Runs one command; the answer is its data followed by SW1 SW2. */
	private byte[] execute(byte ins, byte[] command, byte[] data, int le)
	{
		int offset = (command[2] & 0xFF) << 8 | (command[3] & 0xFF);
		switch (ins)
		{
			case (byte) 0xD6:
				if (offset + data.length > memory.length)
					return new byte[] {0x6B, 0x00};
				System.arraycopy(data, 0, memory, offset, data.length);
				return new byte[] {(byte) 0x90, 0x00};
			case (byte) 0xB0:
				if (offset + Math.max(le, 0) > memory.length)
					return new byte[] {0x6B, 0x00};
				return concat(Arrays.copyOfRange(memory, offset, offset + Math.max(le, 0)), new byte[] {(byte) 0x90, 0x00});
			case (byte) 0xA4:
				return concat(le < 0 ? new byte[0] : data, new byte[] {(byte) 0x90, 0x00});
			case (byte) 0xC0:
				if (le != pending.length - 2)
					return new byte[] {0x6C, (byte) (pending.length - 2)};
				return pending;
			default:
				return new byte[] {0x6D, 0x00};
		}
	}

	private static byte[] block(byte nad, int pcb, byte[] information)
	{
		byte[] block = concat(new byte[] {nad, (byte) pcb, (byte) information.length}, concat(information, new byte[1]));
		block[block.length - 1] = lrc(block, block.length - 1);
		return block;
	}

	/** The protocol of TD1, or T=0 when the ATR names none. */
	private static int firstProtocol(byte[] atr)
	{
		if (atr.length < 2)
			return 0;
		int presence = (atr[1] & 0xF0) >> 4;
		int position = 2 + Integer.bitCount(presence & 0x07);
		if ((presence & 0x08) == 0 || position >= atr.length)
			return 0;
		return atr[position] & 0x0F;
	}

	static byte lrc(byte[] bytes, int length)
	{
		byte lrc = 0;
		for (int i = 0; i < length; i++)
			lrc ^= bytes[i];
		return lrc;
	}

	static byte[] concat(byte[] first, byte[] second)
	{
		byte[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	static byte[] hex(String text)
	{
		text = text.replaceAll("[^0-9A-Fa-f]", "");
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
