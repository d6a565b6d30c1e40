package com.zoho.instrument;

import com.zoho.instrument.transport.HandShake;
import com.zoho.instrument.transport.TCPClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client set for each metric type.
 */
public class MonitoringClient {

	private static Map<MetricHolder.MetricHolderType, StatsClient> clients = new ConcurrentHashMap<MetricHolder.MetricHolderType, StatsClient>();

	public static void setClient(MetricHolder.MetricHolderType type, StatsClient client) {
		clients.put(type, client);
	}

	public static StatsClient getClient(MetricHolder.MetricHolderType type) {
		return clients.get(type);
	}

	/**
	 * Called once the clients are set: starts request chain ids and IO analytics.
	 */
	public static void initialize() {
		InstrumentManager.initialize();
	}

	/**
	 * Connects a TCP client for the type to the handshake's domain (host:port) and sets it.
	 */
	public static void initializeTCPClient(HandShake handShake, MetricHolder.MetricHolderType type) throws Exception {
		String domain = handShake.getDomain();
		int index = domain.lastIndexOf(':');
		StatsClient client = new TCPClient(handShake, type);
		client.initialize(domain.substring(0, index), Integer.parseInt(domain.substring(index + 1)));
		setClient(type, client);
	}
}
