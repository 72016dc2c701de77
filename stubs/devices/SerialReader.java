/*
 * Stand-in for the serial smart-card reader (a device), one per port name, holding a stand-in
 * Card. It answers the frames that SerialDrive sends (NAD, PCB 0, LEN, data, XOR of all before):
 * NAD 0x12 register writes (D0, or D2 for register 25, the baud rate index), register reads (B0)
 * and the firmware version (B1); NAD 0x02 bytes for the card, acknowledged with 90 00 and followed
 * by the card's answer in NAD 0x20 frames. Its registers are plain storage except 0 (the ETU
 * length, learnt again at each ATR: 372), 20 (bit 0 = card present), 21 (the contacts: 0x40 VCC,
 * 0x20 RST; RST rising under VCC makes the card answer its ATR), 23 (the firmware version, from
 * the system property smartos.reader.firmware, default 48) and 25 (the link speed, taken after the
 * write is acknowledged; a break sets 9600 again).
 * A test or a run inserts and removes the card and unplugs and plugs back the reader (DSR).
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SerialReader
{
	/** The computer's end of the serial line. */
	public interface Line
	{
		void fromReader(byte[] bytes, int speed);

		void dsrChanged(boolean dsr);
	}

	private static final Map<String, SerialReader> READERS = new HashMap<String, SerialReader>();
	private static final int[] SPEEDS = {9600, 19200, 28800, 38400, 57600, 115200, 12800};
	private static final byte[] DONE = {(byte) 0x90, 0x00};

	private final Card card = new Card();
	private final byte[] registers = new byte[32];
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private Line line;
	private boolean cardIn = true;
	private boolean plugged = true;
	private int speed;

	private SerialReader()
	{
		restart();
	}

	public static synchronized SerialReader get(String port)
	{
		SerialReader reader = READERS.get(port);
		if (reader == null)
			READERS.put(port, reader = new SerialReader());
		return reader;
	}

	private void restart()
	{
		Arrays.fill(registers, (byte) 0);
		learnEtu();
		registers[23] = (byte) Integer.parseInt(System.getProperty("smartos.reader.firmware", "48"));
		speed = 9600;
		frame.reset();
		card.powerOff();
	}

	/** Register 0 holds the ETU length in its low 12 bits: an ATR always comes at 372 cycles. */
	private void learnEtu()
	{
		registers[0] = (byte) (registers[0] & 0xF0 | 372 >> 8);
		registers[1] = (byte) 372;
	}

	public synchronized void attach(Line line)
	{
		this.line = line;
	}

	public synchronized void detach(Line line)
	{
		if (this.line == line)
			this.line = null;
	}

	public synchronized void sendBreak()
	{
		speed = 9600;
	}

	public synchronized void insertCard()
	{
		if (!cardIn)
		{
			cardIn = true;
			send((byte) 0x21, new byte[] {0x64, (byte) 0xA0});
		}
	}

	public synchronized void removeCard()
	{
		if (cardIn)
		{
			cardIn = false;
			card.powerOff();
			send((byte) 0x21, new byte[] {0x64, (byte) 0xA1});
		}
	}

	public synchronized void unplug()
	{
		plugged = false;
		card.powerOff();
		if (line != null)
			line.dsrChanged(false);
	}

	/** The reader starts again: registers cleared, 9600 baud. */
	public synchronized void plug()
	{
		restart();
		plugged = true;
		if (line != null)
			line.dsrChanged(true);
	}

	/** Bytes from the computer; at another speed than the reader's they are lost. */
	public synchronized void fromComputer(byte[] bytes, int baudrate)
	{
		if (!plugged || baudrate != speed)
			return;
		frame.write(bytes, 0, bytes.length);
		byte[] in = frame.toByteArray();
		while (in.length >= 4 && in.length >= (in[2] & 0xFF) + 4)
		{
			int length = (in[2] & 0xFF) + 4;
			if (Card.lrc(in, length) == 0)
				handle(in[0], Arrays.copyOfRange(in, 3, length - 1));
			in = Arrays.copyOfRange(in, length, in.length);
		}
		frame.reset();
		frame.write(in, 0, in.length);
	}

	private void handle(byte nad, byte[] data)
	{
		if (nad == 0x02)
		{
			send((byte) 0x21, DONE);
			if (cardIn)
				toComputer(card.receive(data));
		}
		else if (nad == 0x12 && data.length >= 6)
			command(data);
	}

	/** CLA INS P1 register, then the width and the value (write) or 00 and the width (read). */
	private void command(byte[] data)
	{
		int ins = data[1] & 0xFF;
		int register = data[3];
		if (ins == 0xD0 || ins == 0xD2)
		{
			int contacts = registers[21];
			System.arraycopy(data, 5, registers, register, data[4]);
			send((byte) 0x21, DONE);
			if (ins == 0xD2 && register == 25)
				speed = SPEEDS[registers[25]];
			if ((registers[21] & 0x40) == 0)
				card.powerOff();
			else if ((contacts & 0x20) == 0 && (registers[21] & 0x20) != 0 && cardIn)
			{
				learnEtu();
				toComputer(card.reset());
			}
		}
		else if (ins == 0xB0 || ins == 0xB1)
		{
			if (ins == 0xB1)
				register = 23;
			byte[] value = Arrays.copyOfRange(registers, register, register + data[5]);
			if (register == 20)
				value[0] = (byte) (value[0] & ~1 | (cardIn ? 1 : 0));
			send((byte) 0x21, Card.concat(value, DONE));
		}
		else
			send((byte) 0x21, new byte[] {0x6D, 0x00});
	}

	/** The card's bytes, in frames of at most 32. */
	private void toComputer(byte[] bytes)
	{
		for (int i = 0; i < bytes.length; i += 32)
			send((byte) 0x20, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 32)));
	}

	private void send(byte nad, byte[] data)
	{
		byte[] out = Card.concat(new byte[] {nad, 0, (byte) data.length}, Card.concat(data, new byte[1]));
		out[out.length - 1] = Card.lrc(out, out.length - 1);
		if (plugged && line != null)
			line.fromReader(out, speed);
	}
}
