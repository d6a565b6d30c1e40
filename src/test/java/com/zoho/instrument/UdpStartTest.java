/*
 * Checks initiate against conf/instrument.properties under app.home. Without http.port it logs
 * SEVERE and starts nothing. With the request port set to default it starts the stats dispatcher
 * but no request client. With both ports given it sends requests and stats as datagrams. It then
 * checks the local ip:port strings, the ip-to-integer conversion, and that the agent's threads do
 * not keep the JVM from exiting.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.ma.TrackerDataStore;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UdpStartTest {

	@TempDir
	Path home;

	private void writeProperties(String... lines) throws IOException {
		Files.createDirectories(home.resolve("conf"));
		Files.write(home.resolve("conf/instrument.properties"), Arrays.asList(lines));
	}

	private static boolean dispatcherStarted() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("mi-stats-dispatcher"));
	}

	/** The data of the first packet of the given kind that reaches the socket. */
	static Object receive(DatagramSocket socket, Class<?> kind) throws Exception {
		// Skips packets of other kinds until the type code matches, checks the app port the packet
		// carries and returns its payload; the 10 second timeout makes a missing packet fail the
		// test instead of hanging.
		socket.setSoTimeout(10000);
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			socket.receive(packet);
			Map<Integer, Object> map = MarshallerV1.unmarshal(Arrays.copyOf(packet.getData(), packet.getLength()));
			if (map.get(MarshallerV1.PacketMarshallerUtil.TYPE).equals(ObjectMapper.getCodeForClass(kind))) {
				assertEquals("8080", map.get(MarshallerV1.PacketMarshallerUtil.PORT));
				return map.get(MarshallerV1.PacketMarshallerUtil.DATA);
			}
		}
	}

	@Test
	void initiateSendsOverUdpOnlyWhenFullyConfigured() throws Exception {
		List<LogRecord> records = new ArrayList<LogRecord>();
		Logger.getLogger(InstrumentInitiator.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		});
		System.setProperty("app.home", home.toString());
		System.setProperty("com.zoho.instrument.req.chain", "true");
		writeProperties("monitoring-server-ip=127.0.0.1", "monitoring-server-port=1", "monitoring-server-port-timeseries=2");
		InstrumentInitiator.initiate();
		assertEquals(Level.SEVERE, records.get(0).getLevel(), "no http.port");
		assertNull(MonitoringClient.getClient(MetricHolder.MetricHolderType.REQUEST));
		assertFalse(dispatcherStarted());

		writeProperties("http.port=8080", "monitoring-server-ip=127.0.0.1", "monitoring-server-port=default", "monitoring-server-port-timeseries=2");
		InstrumentInitiator.initiate();
		assertNull(MonitoringClient.getClient(MetricHolder.MetricHolderType.REQUEST));
		assertTrue(dispatcherStarted());

		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (DatagramSocket requestPort = new DatagramSocket(0, loopback); DatagramSocket linePort = new DatagramSocket(0, loopback)) {
			writeProperties("http.port=8080", "monitoring-server-ip=" + loopback.getHostAddress(), "monitoring-server-port=" + requestPort.getLocalPort(),
					"monitoring-server-port-timeseries=" + linePort.getLocalPort());
			InstrumentInitiator.initiate();
			InstrumentManager.startInstrumentation();
			Request req = InstrumentManager.getCurrentRequest();
			InstrumentManager.finishInstrumentation();
			assertEquals(req.asMap(), receive(requestPort, Request.class));
			// The request and feature tracker types are expected to share one client object.
			assertSame(MonitoringClient.getClient(MetricHolder.MetricHolderType.REQUEST), MonitoringClient.getClient(MetricHolder.MetricHolderType.FEATURE_TRACKER));

			// A stat taken from the holder and handed to the dispatcher's metric holder arrives on
			// the timeseries port as a list of maps keyed by StatsVO.PARAM.
			TimeSeriesDispatcher.getStatsHolder().add("param", 60000, 5, StatsVO.AggregationPolicy.SUM.ordinal(), Stats.Scope.JVM, StatsVO.Space.SERVICE);
			TimeSeriesDispatcher.getMetricHolder().addMetrics(TimeSeriesDispatcher.getStatsHolder().takeBatch());
			assertEquals("param", ((List<Map<Integer, Object>>) receive(linePort, StatsVO.class)).get(0).get(StatsVO.PARAM));
		}

		String ip = InetAddress.getLocalHost().getHostAddress();
		assertEquals(ip + ":8080", InstrumentManager.getLocalIpPort());
		assertEquals(InstrumentUtil.getIpAsInteger(ip) + ":8080", InstrumentManager.getEncryptedIpPort());
		assertEquals(167772161, InstrumentUtil.getIpAsInteger("10.0.0.1"));
		assertEquals(-1062731518, InstrumentUtil.getIpAsInteger("192.168.1.2"));

		// Touching the time series, hang check and tracker store before listing threads brings any
		// threads they start into the final check, which fails on any non-daemon thread other than
		// the test's own.
		TimeSeries.sum(new ParamVO("test", "p", "e", "c", 0, 1));
		ThreadDataHandler.addHangedThreadsToMap();
		TrackerDataStore.initialize();
		assertEquals(List.of(), Thread.getAllStackTraces().keySet().stream().filter(thread -> !thread.isDaemon() && thread != Thread.currentThread())
				.map(Thread::getName).collect(Collectors.toList()), "the agent's threads let the host exit");
	}
}
