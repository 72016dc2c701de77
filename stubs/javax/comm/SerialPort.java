/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves: an open serial
 * port, wired to a serial reader stand-in (devices.SerialReader) instead of a UART. Bytes pass
 * between the two only while both run at the same speed. Events come on the port's own thread:
 * DATA_AVAILABLE while received bytes wait, DSR when the reader is unplugged or plugged back.
 */
package javax.comm;

import devices.SerialReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.TooManyListenersException;

public class SerialPort extends CommPort implements SerialReader.Line
{
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	private final CommPortIdentifier identifier;
	private final SerialReader reader;
	private final Deque<Byte> received = new ArrayDeque<Byte>();
	private final Deque<Boolean> dsrChanges = new ArrayDeque<Boolean>();
	private int baudrate = 9600;
	private int receiveTimeout;
	private boolean open = true;
	private boolean notifyOnData;
	private boolean notifyOnDsr;
	private SerialPortEventListener listener;

	SerialPort(CommPortIdentifier identifier, SerialReader reader)
	{
		this.identifier = identifier;
		this.reader = reader;
		reader.attach(this);
	}

	public synchronized void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
		throws UnsupportedCommOperationException
	{
		// Any other frame format throws in this stub, while javax.comm takes whatever the driver
		// supports.
		if (dataBits != DATABITS_8 || stopBits != STOPBITS_1 || parity != PARITY_NONE)
			throw new UnsupportedCommOperationException("only 8 data bits, 1 stop bit, no parity");
		this.baudrate = baudrate;
	}

	public synchronized void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException
	{
		receiveTimeout = ms;
	}

	public InputStream getInputStream() throws IOException
	{
		return new InputStream()
		{
			public int read() throws IOException
			{
				byte[] one = new byte[1];
				return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
			}

			/** Waits up to the receive timeout for a byte, then takes what is there. */
			public int read(byte[] buffer, int offset, int length) throws IOException
			{
				synchronized (SerialPort.this)
				{
					// With no receive timeout set, this stub does not wait at all, while
					// javax.comm blocks until a byte comes.
					long end = System.currentTimeMillis() + receiveTimeout;
					try
					{
						while (open && received.isEmpty() && System.currentTimeMillis() < end)
							SerialPort.this.wait(Math.max(1, end - System.currentTimeMillis()));
					}
					catch (InterruptedException e)
					{
						throw new IOException(e);
					}
					int count = 0;
					while (count < length && !received.isEmpty())
						buffer[offset + count++] = received.poll();
					return count;
				}
			}
		};
	}

	public OutputStream getOutputStream() throws IOException
	{
		return new OutputStream()
		{
			public void write(int b) throws IOException
			{
				write(new byte[] {(byte) b}, 0, 1);
			}

			public void write(byte[] buffer, int offset, int length) throws IOException
			{
				int speed;
				synchronized (SerialPort.this)
				{
					if (!open)
						throw new IOException("port closed");
					speed = baudrate;
				}
				reader.fromComputer(Arrays.copyOfRange(buffer, offset, offset + length), speed);
			}
		};
	}

	public void sendBreak(int ms)
	{
		// The duration is ignored in this stub, while javax.comm holds the break for ms
		// milliseconds.
		reader.sendBreak();
	}

	public synchronized void notifyOnDataAvailable(boolean enable)
	{
		notifyOnData = enable;
		notifyAll();
	}

	public synchronized void notifyOnDSR(boolean enable)
	{
		notifyOnDsr = enable;
	}

	public synchronized void addEventListener(SerialPortEventListener newListener) throws TooManyListenersException
	{
		if (listener != null)
			throw new TooManyListenersException();
		final SerialPortEventListener owner = listener = newListener;
		Thread events = new Thread(new Runnable()
		{
			public void run()
			{
				dispatch(owner);
			}
		}, "serial port events");
		events.setDaemon(true);
		events.start();
	}

	public synchronized void removeEventListener()
	{
		listener = null;
		notifyAll();
	}

	public void close()
	{
		synchronized (this)
		{
			if (!open)
				return;
			open = false;
			listener = null;
			notifyAll();
		}
		reader.detach(this);
		identifier.release();
	}

	/** The event thread: hands each event to the listener, outside the port's lock. */
	private void dispatch(SerialPortEventListener owner)
	{
		while (true)
		{
			SerialPortEvent event;
			synchronized (this)
			{
				try
				{
					while (listener == owner && dsrChanges.isEmpty() && !(notifyOnData && !received.isEmpty()))
						wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
				if (listener != owner)
					return;
				if (!dsrChanges.isEmpty())
					event = new SerialPortEvent(SerialPortEvent.DSR, dsrChanges.poll());
				else
					event = new SerialPortEvent(SerialPortEvent.DATA_AVAILABLE, true);
			}
			owner.serialEvent(event);
		}
	}

	/** Bytes from the reader; at another speed than the port's they are lost. */
	public synchronized void fromReader(byte[] bytes, int speed)
	{
		if (!open || speed != baudrate)
			return;
		for (byte b : bytes)
			received.add(b);
		notifyAll();
	}

	public synchronized void dsrChanged(boolean dsr)
	{
		if (open && notifyOnDsr)
		{
			dsrChanges.add(dsr);
			notifyAll();
		}
	}
}
