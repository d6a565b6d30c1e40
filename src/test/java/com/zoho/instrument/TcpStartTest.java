/*
 * Checks how initiateTCPClient starts TCP reporting. When the server is given as default, it only
 * loads conf/instrument-configuration.xml under app.home and opens no client. When given a
 * host:port, it opens one connection per metric type, each beginning with the handshake, and a
 * finished request then arrives on the REQUEST connection.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TcpStartTest {

	@TempDir
	Path home;

	@Test
	void initiateTCPClientHandshakesOneConnectionPerType() throws Exception {
		Files.createDirectories(home.resolve("conf"));
		Files.writeString(home.resolve("conf/instrument-configuration.xml"),
				"<configuration><constant name='SQL_CALL_DURATION' value='250'/></configuration>");
		System.setProperty("app.home", home.toString());
		InstrumentInitiator.initiateTCPClient("default", "8080");
		assertNull(MonitoringClient.getClient(MetricHolder.MetricHolderType.REQUEST));
		assertEquals(250, Configuration.getFromConstantMap(Configuration.Constants.SQL_CALL_DURATION));

		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			// One connection is accepted per metric type; the handshake fields arrive as service,
			// local ip, app port and type name, and the type name keys the connection.
			InstrumentInitiator.initiateTCPClient(InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort(), "8080");
			Map<String, DataInputStream> connections = new HashMap<String, DataInputStream>();
			for (int i = 0; i < MetricHolder.MetricHolderType.values().length; i++) {
				Socket socket = server.accept();
				socket.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				assertEquals("mi", in.readUTF());
				assertEquals(InetAddress.getLocalHost().getHostAddress(), in.readUTF());
				assertEquals("8080", in.readUTF());
				connections.put(in.readUTF(), in);
			}
			assertEquals(EnumSet.allOf(MetricHolder.MetricHolderType.class).stream().map(Enum::name).collect(Collectors.toSet()), connections.keySet());

			InstrumentManager.startInstrumentation();
			Request req = InstrumentManager.getCurrentRequest();
			InstrumentManager.finishInstrumentation();
			DataInputStream in = connections.get("REQUEST");
			Map<Integer, Object> packet;
			// Packets are read, each as an int length followed by that many bytes, until one
			// carries the Request type code, skipping any other kind sent before it.
			do {
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				packet = MarshallerV1.unmarshal(bytes);
			} while (!packet.get(MarshallerV1.PacketMarshallerUtil.TYPE).equals(ObjectMapper.getCodeForClass(Request.class)));
			assertEquals("8080", packet.get(MarshallerV1.PacketMarshallerUtil.PORT));
			assertEquals(req.asMap(), packet.get(MarshallerV1.PacketMarshallerUtil.DATA));
		}
	}
}
