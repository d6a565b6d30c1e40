package com.zoho.instrument.transport;

import com.zoho.instrument.MetricHolder;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What a TCP client writes first on its connection: service, local ip, app port and metric type.
 */
public class HandShake {

	private String domain;
	private String service;
	private String localIp;
	private String appPort;

	/**
	 * @param domain the monitoring server as host:port
	 */
	public HandShake(String domain, String service, String localIp, String appPort) {
		this.domain = domain;
		this.service = service;
		this.localIp = localIp;
		this.appPort = appPort;
	}

	public String getDomain() {
		return domain;
	}

	void writeTo(DataOutputStream out, MetricHolder.MetricHolderType type) throws IOException {
		out.writeUTF(service);
		out.writeUTF(localIp);
		out.writeUTF(appPort);
		out.writeUTF(type.name());
		out.flush();
	}
}
