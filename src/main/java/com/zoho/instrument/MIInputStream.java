package com.zoho.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * MIInputStream wraps the InputStream with the host specific information (destination address and destination port number). The read bytes
 * counter is increased accordingly.
 *
 */
public class MIInputStream extends InputStream
{

	private InetAddress address;
	private InputStream in;
	private int port;

	public MIInputStream(InetAddress address, int port, InputStream in)
	{
		this.address = address;
		this.port = port;
		this.in = in;
	}

	/**
	 * Reads specified bytes of data from the stream. Counts the number of bytes read as per the specified host.
	 * @param b
	 * @param off
	 * @param length
	 */
	@Override
	public int read(byte[] b, int off, int length) throws IOException
	{
		// End of stream (-1) is counted as 0 bytes, but still creates the ip:port entry.
		int bytesRead = in.read(b, off, length);
		IOAnalytics.addRX(address,bytesRead>0?bytesRead:0,port);
		return bytesRead;
	}

	/**
	 * Reads the next byte of data from the stream. Counts the number of bytes read(1 byte) as per the specified host.
	 */
	@Override
	public int read() throws IOException
	{
		// A return of -1 at end of stream counts 0.
		int bytesRead = in.read();
		// read() returns the byte value, so a successful read counts as one byte
		IOAnalytics.addRX(address,bytesRead>=0?1:0,port);
        return bytesRead;
	}

	/**
	 * Reads bytes of data from the stream into the buffer. Counts the number of bytes read as per the specified host.
	 * @param b
	 */
	@Override
	public int read(byte[] b) throws IOException
	{
		// Goes through the three-argument read, so the bytes are counted once.
		return read(b,0,b.length);
	}

	/**
	 * Closes the wrapped stream.
	 */
	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
