/*
 * Checks byte counting around sockets. One test sends 301 bytes to a loopback echo server and
 * expects them counted both under the destination ip:port and on the SQL call bound to the thread.
 * The other checks that the counting wrappers pass flush and close through to the streams they
 * wrap.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.sql.SQLCall;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class IOAnalyticsTest {

	@Test
	void socketBytesAreCountedPerDestinationAndForTheThreadsCall() throws Exception {
		IOAnalytics.initialize();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 50, loopback)) {
			Thread echo = new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write(socket.getInputStream().readAllBytes());
				} catch (IOException exc) {
					fail(exc);
				}
			});
			echo.start();
			SQLCall call = SQLCall.newInstance(null, "q", "db", 1L);
			// The call is bound to this thread while the socket is in use, and its RX and TX are
			// expected to show the 301 bytes; the finally block unbinds it even when an assertion
			// fails.
			IOAnalytics.setThreadLocal(call);
			try (Socket socket = new Socket(loopback, server.getLocalPort())) {
				socket.getOutputStream().write(new byte[300]);
				socket.getOutputStream().write(7);
				// Shutting down output lets the echo thread's readAllBytes reach end of stream, so
				// it writes the 300 + 1 bytes back before the client reads them.
				socket.shutdownOutput();
				assertEquals(301, socket.getInputStream().readAllBytes().length);
			} finally {
				IOAnalytics.removeThreadLocal();
			}
			echo.join();
			IOAnalytics counts = (IOAnalytics) IOAnalytics.getMap().get(loopback.getHostAddress() + ":" + server.getLocalPort());
			assertEquals(301, counts.getRx().get());
			assertEquals(301, counts.getTx().get());
			assertEquals(301L, call.asMap().get(Call.CallMarshallerUtil.RX));
			assertEquals(301L, call.asMap().get(Call.CallMarshallerUtil.TX));
		}
	}

	@Test
	void wrappersFlushAndCloseTheStreamsTheyWrap() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		MIOutputStream out = new MIOutputStream(loopback, 1, new BufferedOutputStream(sent));
		out.write(new byte[3]);
		out.flush();
		assertEquals(3, sent.size());
		out.write(4);
		out.close();
		assertEquals(4, sent.size(), "closing flushes the wrapped stream");
		BufferedInputStream received = new BufferedInputStream(new ByteArrayInputStream(new byte[2]));
		new MIInputStream(loopback, 1, received).close();
		assertThrows(IOException.class, received::read);
	}
}
