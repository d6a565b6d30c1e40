/*
 * Sends each metric as a single datagram to the address resolved once in initialize. No connection
 * or handshake is kept, so initialize must run before the first send, and a datagram that is lost
 * is not sent again.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.MarshallerV1;
import com.zoho.instrument.StatsClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends each metric as one datagram.
 */
public class UDPClient implements StatsClient {

	private DatagramSocket socket;
	private InetAddress address;
	private int port;

	@Override
	public void initialize(String ip, int port) throws Exception {
		this.address = InetAddress.getByName(ip);
		this.port = port;
		this.socket = new DatagramSocket();
	}

	@Override
	public void sendDataToServer(Object data) throws Exception {
		byte[] packet = MarshallerV1.marshal(data);
		socket.send(new DatagramPacket(packet, packet.length, address, port));
	}
}
