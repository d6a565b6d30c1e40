/*
 * Stand-in for the monitoring server, which cannot be had here. It receives what the agent sends:
 * UDP datagrams on two ports (requests, IO data, time series, thread info; stats) and TCP
 * connections on a third (a handshake, then packets with their length in front). Each packet is
 * decoded with MarshallerV1.unmarshal and printed on one line: where it came from, its kind, the app
 * port and the data. It listens on the loopback address only.
 *
 * java -cp target/instrument.jar stubs/MonitoringServerStub.java <udp-request-port> <udp-timeseries-port> <tcp-port>
 */

import com.zoho.instrument.MarshallerV1;
import com.zoho.instrument.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

public class MonitoringServerStub {

	public static void main(String[] args) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		receiveDatagrams(new DatagramSocket(Integer.parseInt(args[0]), loopback), "udp:" + args[0]);
		receiveDatagrams(new DatagramSocket(Integer.parseInt(args[1]), loopback), "udp:" + args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[2]), 50, loopback);
		System.out.println("listening on udp " + args[0] + ", udp " + args[1] + ", tcp " + args[2]);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> receiveConnection(socket)).start();
		}
	}

	private static void receiveDatagrams(DatagramSocket socket, String from) {
		new Thread(() -> {
			byte[] buffer = new byte[65536];
			while (true) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					print(from, Arrays.copyOf(buffer, packet.getLength()));
				} catch (Exception exc) {
					System.out.println(from + " bad packet: " + exc);
				}
			}
		}).start();
	}

	private static void receiveConnection(Socket socket) {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
			String from = "tcp:" + in.readUTF() + "/" + in.readUTF() + "/" + in.readUTF() + "/" + in.readUTF();
			System.out.println(from + " handshake");
			while (true) {
				byte[] packet = new byte[in.readInt()];
				in.readFully(packet);
				print(from, packet);
			}
		} catch (EOFException exc) {
			System.out.println("connection closed");
		} catch (Exception exc) {
			System.out.println("connection failed: " + exc);
		}
	}

	private static synchronized void print(String from, byte[] bytes) throws Exception {
		Map<Integer, Object> packet = MarshallerV1.unmarshal(bytes);
		Class<?> kind = ObjectMapper.getClassForCode((Integer) packet.get(MarshallerV1.PacketMarshallerUtil.TYPE));
		System.out.println(from + " " + (kind == null ? "unknown" : kind.getSimpleName()) + " port=" + packet.get(MarshallerV1.PacketMarshallerUtil.PORT)
				+ " " + packet.get(MarshallerV1.PacketMarshallerUtil.DATA));
	}
}
