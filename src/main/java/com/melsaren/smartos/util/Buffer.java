package com.melsaren.smartos.util;

/**
 * <p>
 * This is a much more convenient way to have buffers as long as you know what you
 * are doing. You can do the following things.
 * <li>append data to the end of the buffer,</li>
 * <li>determine the current size of the buffer,</li>
 * <li>retrieve a byte from the buffer,</li>
 * <li>set a byte in the buffer,</li>
 * <li>and flush data from the beginning of the buffer,</li>
 * and to manage the size of the buffer and to actually retrieve the buffer in
 * a way that can be passed onto a byte array for other purposes.
 * </p>
 * 
 * @see java.lang.Object
 */
public class Buffer
{
	/**
	 * <p>
	 * The number of bytes of data currently held in the buffer.
	 * </p>
	 */
	private int m_nLength;
	
	/**
	 * <p>
	 * The m_nCapacity is the maximum size that the data can be in this buffer,
	 * the size of the underlying array.
	 * </p>
	 */
	private int m_nCapacity;
	
	/**
	 * <p>
	 * This is the actual data which is stored in this Buffer class.
	 * </p>
	 */
	private byte[] m_rData;

	/**
	 * <p>
	 * This constructor creates the buffer with the size requested and the buffer
	 * is marked as empty, there is no data in this buffer yet, it is just a whole
	 * bunch of zeros.
	 * </p>
	 * 
	 * @param Capacity
	 *            The capacity of this buffer.
	 */
	public Buffer(int Capacity)
	{
		// Length starts at zero; capacity only sets how much room the array has.
		m_rData = new byte [Capacity];
		m_nCapacity = Capacity;
		m_nLength = 0;
	}

	/**
	 * <p>
	 * this constructor takes a set of data and puts it into this buffer for
	 * processing.
	 * </p>
	 * 
	 * @param Data
	 *            This method creates a Buffer with the capcity being the length
	 *            of Data.
	 */
	public Buffer(byte[] Data)
	{
		m_nLength = Data.length;
		m_nCapacity = m_nLength;
		m_rData = new byte[m_nLength];
		copy_(0, m_nLength, Data);
	}

	/**
	 * <p>
	 * This constructor makes the capacity what is requested; the length is the
	 * smaller of the requested length and the length of Data.
	 * </p>
	 * 
	 * @param Data
	 *            The array of bytes that is to be stored into this buffer.
	 * @param Length
	 *            This is the length of the buffer in bytes; this could be less
	 *            than the length of Data.
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             This is a run time exception
	 */
	public Buffer(byte[] Data, int Length)
	{
		
		// Capacity always becomes Length even when Data is shorter, leaving room to append; a
		// negative Length fails when the array is made.
		if (Data.length <= Length)
		{
			m_nLength = Data.length;
		}
		else
		{
			m_nLength = Length;
		}
		m_nCapacity = Length;
		m_rData = new byte[m_nCapacity];
		copy_(0, m_nLength, Data);
	}

	/**
	 * <p>
	 * This replaces the contents of the buffer with a copy of rData. Both the
	 * length and the capacity become the length of rData.
	 * </p>
	 * 
	 * @param rData
	 *            This is the data to be copied into the buffer.
	 */
	public void setData(byte[] rData)
	{
		m_nLength = rData.length;
		m_nCapacity = m_nLength;
		m_rData = new byte[m_nLength];
		copy_(0, m_nLength, rData);
	}

	/**
	 * <p>
	 * This sets the buffer capacity and length to the requested size. The
	 * Length member variable is set to what is requested and the Capacity
	 * member variable is also set to be the same as the Length since this is a
	 * Buffer and it is setting some data into the buffer. A new byte array is
	 * created and the data in the Data array is then copied to this new
	 * byte array and the original is then disposed of for garbage collection.
	 * </p>
	 * 
	 * @param Data
	 *            This is the data to be copied into the buffer.
	 * @param Length
	 *            This Length is the new length of the data. This may be
	 *            different to the Data length so care must be taken.
	 */
	public void setData(byte[] Data, int Length)
	{

		// Data must hold at least Length bytes or the copy throws ArrayIndexOutOfBoundsException.
		m_nLength = Length;
		m_nCapacity = m_nLength;
		m_rData = new byte[m_nLength];
		copy_(0, m_nLength, Data);
	}

	/**
	 * <p>
	 * This method retrieves the byte array that is held by the Buffer. It is
	 * not a copy, so any modifications to the byte array will be seen by the
	 * Buffer as well.
	 * </p>
	 * @return Returns the byte array of data.
	 */
	public byte[] getData()
	{
		// This array can be longer than getLength(); only the first getLength() bytes hold data.
		return (m_rData);
	}

	/**
	 * <p>
	 * This method returns the capacity of the buffer.
	 * </p>
	 * 
	 * @return Returns the capacity of this Buffer.
	 */
	public int getCapacity()
	{
		return (m_nCapacity);
	}

	/**
	 * <p>
	 * This sets the buffer capacity to the requested size. The new setting is
	 * checked to see if it is less than the Length member variable, meaning
	 * that data would be removed. The current data is copied into a new array
	 * of the requested size.
	 * </p>
	 * 
	 * @param nCapacity A new capacity value.
	 * 
	 * @throws ArrayIndexOutOfBoundsException This is a run time exception,
	 * thrown if the requested capacity is less than the current length.
	 */
	public void setCapacity(int nCapacity) throws ArrayIndexOutOfBoundsException
	{
		byte[] data;

		// Shrinking below the current length would lose data, so it is refused; growing keeps all
		// current bytes.
		if (nCapacity < m_nLength)
		{
			throw new ArrayIndexOutOfBoundsException();
		}

		data = new byte[nCapacity];

		for (int nIndex = 0 ; nIndex < m_nLength ; nIndex++)
			data[nIndex] = m_rData[nIndex];

		m_rData = data;
		m_nCapacity = nCapacity;
	}

	/**
	 * <p>
	 * This method returns the length of the data within the buffer.
	 * </p>
	 * 
	 * @return Length of the Buffer's data.
	 */
	public int getLength()
	{
		return (m_nLength);
	}

	/**
	 * <p>
	 * This sets the length of the data.
	 * </p>
	 * 
	 * @param nLength The new length of the data.
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             This is a run time exception and is thrown if the length is
	 *             larger than the capacity.
	 */
	public void setLength(int nLength) throws ArrayIndexOutOfBoundsException
	{
		// The length may be raised past the data written, exposing whatever bytes the array holds
		// there.
		if (nLength > m_nCapacity) throw new ArrayIndexOutOfBoundsException();

		m_nLength = nLength;
	}

	/**
	 * <p>
	 * Sets a byte anywhere within the capacity of the buffer; if the index is
	 * beyond the capacity an exception is generated.
	 * </p>
	 * 
	 * @param nIndex Which byte to set.
	 * @param rValue What the byte should be set to.
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             This is a run time exception and is thrown if the index is
	 *             beyond the capacity.
	 */
	public void setByte(int nIndex, byte rValue) throws ArrayIndexOutOfBoundsException
	{
		// Any index below capacity is allowed, even beyond the current length; a negative index
		// fails on the array access.
		if (nIndex > m_nCapacity - 1) throw new ArrayIndexOutOfBoundsException();

		m_rData[nIndex] = rValue;
	}

	/**
	 * <p>
	 * Returns a byte anywhere within the capacity of the buffer.
	 * </p>
	 * 
	 * @param nIndex Position of the byte to retrieve
	 * 
	 * @return The value of the byte at the requested index.
	 * 
	 * @throws ArrayIndexOutOfBoundsException This is a run time exception.
	 */
	public byte getByte(int nIndex) throws ArrayIndexOutOfBoundsException
	{
		if (nIndex > m_nCapacity - 1) throw new ArrayIndexOutOfBoundsException();

		return (m_rData[nIndex]);
	}

	/**
	 * <p>
	 * Removes bytes from the start of the buffer. A realign is carried out on
	 * the data once the data is flushed.
	 * </p>
	 * 
	 * @param nLength How many bytes to remove.
	 * 
	 * @throws ArrayIndexOutOfBoundsException This is a run time exception. Only
	 * generated if you wish to remove more bytes than the buffer holds.
	 */
	public void flushBytes(int nLength) throws ArrayIndexOutOfBoundsException
	{	
		// The check is against the length, so the length never goes negative.
		if (nLength > m_nLength) throw new ArrayIndexOutOfBoundsException();

		for (int nIndex = 0 ; nIndex < m_nLength - nLength ; nIndex++)
			m_rData[nIndex] = m_rData[nIndex + nLength];

		m_nLength -= nLength;
	}

	/**
	 * <p>
	 * This will push extra bytes onto the end of the buffer, growing the
	 * capacity when needed.
	 * </p>
	 * 
	 * @param nLength How many bytes to append.
	 * @param Data The data to be appended to the end.
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             This is a run time exception.
	 */
	public void appendBytes(int nLength, byte[] Data) throws ArrayIndexOutOfBoundsException
	{
		// Growth is exact, to the new length with no extra room, so each append that overflows
		// copies the whole array.
		if (m_nLength + nLength > m_nCapacity) setCapacity(m_nLength + nLength);
		copy_(m_nLength, nLength, Data);
		m_nLength += nLength;
	}

	/**
	 * <p>
	 * This just does the copy straight out.
	 * </p>
	 * 
	 * @param nDstStart Start position for the data to be copied within this
	 *                  buffer.
	 * @param nLength How much data to copy from Src onto this buffer.
	 * @param Src The source of the data to be copied onto this buffer.
	 *                   
	 * @throws ArrayIndexOutOfBoundsException
	 *             This is a run time exception, thrown if either array is too
	 *             short.
	 */
	private void copy_(int nDstStart, int nLength, byte[] Src) 
	{
		for (int i = 0, j = nDstStart ; i < nLength ; i++, j++)
			m_rData[j] = Src[i];
	}
}
