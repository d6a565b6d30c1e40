/*
 * Registers itself with MonitoringClient for one metric type and queues whatever is sent to it, so
 * tests can take the items in the order they arrived.
 */
package com.zoho.instrument;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A client that keeps what the holders send it.
 */
public class RecordingClient implements StatsClient {

	public final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	public static RecordingClient setFor(MetricHolder.MetricHolderType type) {
		RecordingClient client = new RecordingClient();
		MonitoringClient.setClient(type, client);
		return client;
	}

	@Override
	public void initialize(String ip, int port) {
	}

	@Override
	public void sendDataToServer(Object data) {
		received.add(data);
	}

	/**
	 * Returns null when nothing arrives within the given seconds, which tests use to assert that
	 * nothing was sent.
	 */
	public Object next(int seconds) throws InterruptedException {
		return received.poll(seconds, TimeUnit.SECONDS);
	}
}
