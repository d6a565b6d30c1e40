package com.zoho.instrument;

import java.net.MISocketImpl;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * Sets to use the wrapped Implementations for socket.
 *
 */
public class MISocketImplFactory implements SocketImplFactory
{
	/**
	 * Creates SocketImpl using MISocketImpl.
	 */
	@Override
	public SocketImpl createSocketImpl()
	{
		// Once IOAnalytics.initialize installs this factory, every new Socket gets its own
		// MISocketImpl.
		return new MISocketImpl();
	}
}
