package com.zoho.instrument;

/**
 * Sends metrics of one MetricHolderType to the monitoring server.
 */
public interface StatsClient {

	void initialize(String ip, int port) throws Exception;

	void sendDataToServer(Object data) throws Exception;
}
