/*
 * Sends metrics of one type over a single TCP connection: initialize opens the socket and writes
 * the handshake, then each send writes one marshalled packet. out stays null until initialize has
 * run.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.MarshallerV1;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.StatsClient;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * One connection for one metric type: the handshake first, then each packet with its length in
 * front.
 */
public class TCPClient implements StatsClient {

	private HandShake handShake;
	private MetricHolder.MetricHolderType type;
	private DataOutputStream out;

	public TCPClient(HandShake handShake, MetricHolder.MetricHolderType type) {
		this.handShake = handShake;
		this.type = type;
	}

	@Override
	public void initialize(String ip, int port) throws Exception {
		Socket socket = new Socket(ip, port);
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		handShake.writeTo(out, type);
	}

	/**
	 * Synchronized so that the length and body of packets sent from two threads cannot interleave;
	 * the int length in front lets the reader split the stream back into packets.
	 */
	@Override
	public synchronized void sendDataToServer(Object data) throws Exception {
		byte[] packet = MarshallerV1.marshal(data);
		out.writeInt(packet.length);
		out.write(packet);
		out.flush();
	}
}
