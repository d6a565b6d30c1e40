package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.sql.SQLCall;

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
			IOAnalytics.setThreadLocal(call);
			try (Socket socket = new Socket(loopback, server.getLocalPort())) {
				socket.getOutputStream().write(new byte[300]);
				socket.getOutputStream().write(7);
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
}
