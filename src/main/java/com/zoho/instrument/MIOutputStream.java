package com.zoho.instrument;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * MIOutputStream wraps the outputStream with the host specific information (destination address and destination port number). The written bytes
 * counter is increased accordingly.
 *
 */
public class MIOutputStream extends OutputStream
{
	private OutputStream out;
	/**
	 * Reused by write(int) to avoid allocating an array for every byte.
	 */
	private byte[] temp = new byte[1];

	private InetAddress address;
	private int port;

	public MIOutputStream(InetAddress address, int port, OutputStream out) throws IOException
	{
		this.address = address;
		this.out = out;
		this.port = port;
	}
    
	/**
	 * Writes specified bytes of data to the stream. Counts the number of bytes written as per the specified host.
	 * @param b
	 * @param off
	 * @param length
	 */
	@Override
	public void write(byte[] b, int off, int length) throws IOException
	{
		// A normal return of OutputStream.write means all length bytes were written, so the full
		// length is counted.
		int bytesWritten = length;
		try{
			out.write(b, off, length);
		}catch (SocketException se) {
			bytesWritten = 0;
			throw se;
		}finally{
			// Runs on both paths; after a SocketException the count is 0.
			IOAnalytics.addTX(address, bytesWritten>0?bytesWritten:0, port);
		}
	}

	/**
	 * Writes all bytes of the buffer to the stream. Counts the number of bytes written as per the specified host.
	 * @param b
	 */
	@Override
	public void write(byte[] b) throws IOException
	{
		write(b,0,b.length);
	}

	/**
	 * Writes a single byte to the stream. Counts the number of bytes written(1 byte) as per the specified host.
	 * @param b
	 */
	@Override
	public void write(int b) throws IOException
	{
		temp[0] = (byte) b;
		// Goes through the three-argument write, so the single byte is counted once.
		write(temp, 0, 1);
	}

	/**
	 * Flushes the wrapped stream, so the bytes it buffers are sent.
	 */
	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	/**
	 * Closes the wrapped stream.
	 */
	@Override
	public void close() throws IOException
	{
		out.close();
	}
}
