package com.melsaren.smartos.util;

/**
 * <p>
 * A FIFO is a first in first out buffer which in this instance <i>cannot</i>
 * expand beyond the capacity given when it is created.
 * </p>
 * 
 */
public class Fifo
{

	/**
	 * <p>
	 * The length is the current length of the data in the fifo.
	 * </p>
	 */
	private int m_nLength;

	/**
	 * <p>
	 * The capacity is the maximum size that this fifo could be.
	 * </p>
	 */
	private int m_nCapacity;

	/**
	 * <p>
	 * Not used.
	 * </p>
	 */
	private int m_nOffset;

	/**
	 * <p>
	 * This is the actual FIFO we are attempting to manipulate.
	 * </p>
	 */
	private byte[] m_rData;

	/**
	 * <p>
	 * This constructor sets the capacity of this Fifo for data and also sets
	 * the length to zero.
	 * </p>
	 * 
	 * @param nCapacity This is the capacity of the Fifo.
	 */
	public Fifo(int nCapacity)
	{
		m_rData = new byte [nCapacity];
		m_nCapacity = nCapacity;
		m_nLength = 0;
	}
	
	/**
	 * <p>
	 * Returns the number of bytes currently held in the Fifo.
	 * </p>
	 * 
	 * @return The length of the Fifo data actually in use.
	 */
	synchronized public int getLength()
	{
		return (m_nLength);
	}

	/**
	 * <p>
	 * This allows this classes length to be modified. This is there so that
	 * external classes can put things into the memory spaces in this class and
	 * once it has been modified the length can be turned to the correct values
	 * for working out just how much data is actually stored.
	 * </p>
	 * 
	 * @param nLength This is the length that you wish to override or alter.
	 */
	public void setLength(int nLength)
	{
		// No bounds check is made; the caller must keep the value between zero and capacity.
		m_nLength = nLength;
	}
	
	/**
	 * <p>
	 * Gets the byte data of this class and puts it into buffer parameter.
	 * </p>
	 * 
	 * @param buffer The buffer to place the data into.
	 */
	public void getBytes(Buffer buffer)
	{
		// Copies as many bytes as the Buffer's current length, not its capacity.
		getBytes(buffer.getData(), buffer.getLength());
	}

	/**
	 * <p>
	 * This method removes the first byte of the Fifo and returns it. The
	 * remaining data is moved to the front.
	 * </p>
	 * 
	 * @return A byte from the Fifo place.
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             This is a run time exception generated any more getByte()s
	 *             than there is data for in the Fifo.
	 */
	synchronized public byte getByte() throws ArrayIndexOutOfBoundsException
	{
		if (m_nLength < 1) throw new ArrayIndexOutOfBoundsException();
		byte value = m_rData[0];
		// Each removal shifts every remaining byte, so draining n bytes one at a time costs on the
		// order of n squared.
		for ( int index=0 ; index < m_nLength-1 ; index++)
			m_rData[index] = m_rData[index+1];
		m_nLength--;
		return (value);
	}

	/**
	 * <p>
	 * This method removes the requested number of bytes from the front of the
	 * Fifo and copies them into Data. The remaining data is moved to the
	 * front.
	 * </p>
	 * 
	 * @param Data The array the data is copied into.
	 * @param nNumberOfBytesToCopy This is the number of bytes to copy out and
	 * into the Data buffer passed into this method.
	 * 
	 * @throws ArrayIndexOutOfBoundsException This is a run time exception,
	 * thrown if more bytes are requested than the Fifo holds or Data can take.
	 */
	synchronized public void getBytes(byte[] Data, int nNumberOfBytesToCopy) throws ArrayIndexOutOfBoundsException
	{
		// Requesting more than is held, or more than Data can take, throws before any byte is
		// removed.
		if ((nNumberOfBytesToCopy > m_nLength) || (nNumberOfBytesToCopy > Data.length))
			throw new ArrayIndexOutOfBoundsException();

		for (int index=0;  index < nNumberOfBytesToCopy ; index++)
			Data[index] = m_rData[index];
		
		for (int index=0; index < m_nLength - nNumberOfBytesToCopy ; index++)
			m_rData[index] = m_rData[nNumberOfBytesToCopy + index];
		
		m_nLength -= nNumberOfBytesToCopy;
	}

	/**
	 * <p>
	 * Adds the data held in a Buffer to the end of this fifo.
	 * </p>
	 * 
	 * @param buffer The buffered data to be added to the fifo.
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 * This is a run time exception and it is thrown if the data in the buffer
	 * is too much for the fifo.
	 */
	synchronized public void addBytes(Buffer buffer)
	{
		addBytes(buffer.getData(), buffer.getLength());
	}

	/**
	 * <p>
	 * Adds a byte array to the Fifo as well as the number of bytes that you are
	 * actually adding to the Fifo from the byte array.
	 * </p>
	 * 
	 * @param Data This is the Data that you wish to add to this Fifo.
	 * @param nNumberOfBytesToCopy How many bytes to copy from the Data byte
	 * array.
	 * 
	 * @throws ArrayIndexOutOfBoundsException This is a run time exception,
	 * thrown if Data is too short or the Fifo would overflow.
	 */
	synchronized public void addBytes(byte[] Data, int nNumberOfBytesToCopy)
	{
		// The whole add is refused when it would overflow, so the Fifo is never partly filled.
		if (!((nNumberOfBytesToCopy <= Data.length) && (m_nLength + nNumberOfBytesToCopy <= m_nCapacity)))
			throw new ArrayIndexOutOfBoundsException();

		for (int index=0 ; index < nNumberOfBytesToCopy ; index++)
			m_rData[(m_nLength + index)] = Data[index];
		
		m_nLength += nNumberOfBytesToCopy;
	}
}
