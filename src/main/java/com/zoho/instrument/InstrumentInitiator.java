/*
 * Reads instrument.properties under the app.home directory into a shared Properties table,
 * publishes its http.port as a system property, and when the monitoring server ip and both ports
 * are set, registers two UDP clients by metric holder type before starting MonitoringClient. The
 * time series dispatcher is started on that path whether or not the UDP clients are set up.
 * initiateTCPClient is a separate path that loads an XML configuration and registers TCP clients
 * through one handshake. Both entry points catch and log Exception rather than throwing, so a
 * failure leaves instrumentation off without stopping the caller.
 */
package com.zoho.instrument;

import com.zoho.instrument.sql.SQLHandler;
import com.zoho.instrument.transport.HandShake;
import com.zoho.instrument.transport.UDPClient;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstrumentInitiator {

	/**
	 * Boolean.getBoolean is true only when the com.zoho.instrument system property equals "true"
	 * ignoring case, and it is read once when the class loads.
	 */
	public static boolean instrumentEnabled = Boolean.getBoolean("com.zoho.instrument");
	private static Logger logger = Logger.getLogger(InstrumentInitiator.class.getName());
	/**
	 * Filled only by loadProperties; until initiate runs, getProperty returns null for every key.
	 */
	private static Properties tagProperties = new Properties();

	public static void initiate() throws Exception {
		try {
			String file = System.getProperty("app.home") + "/conf/instrument.properties";
			loadProperties(file);
			System.setProperty("com.zoho.instrument.client.port", getProperty("http.port"));
			String ip = getProperty("monitoring-server-ip");
			String portForRequest = getProperty("monitoring-server-port");
			String portForLine = getProperty("monitoring-server-port-timeseries");
			// The literal "default" in any of the three values skips UDP setup, but
			// TimeSeriesDispatcher below still starts.
			if (!ip.equals("default") && !portForRequest.equals("default") && !portForLine.equals("default")) {
				StatsClient udpClient_request = new UDPClient();
				// parseInt throws NumberFormatException for a non-numeric port, and that is
				// also caught below.
				udpClient_request.initialize(ip, Integer.parseInt(portForRequest));
				StatsClient udpClient_line = new UDPClient();
				udpClient_line.initialize(ip, Integer.parseInt(portForLine));

				// Two clients serve four types: REQUEST and FEATURE_TRACKER share the request
				// port, while LINE and HISTOGRAM share the timeseries port.
				MonitoringClient.setClient(MetricHolder.MetricHolderType.REQUEST, udpClient_request);
				MonitoringClient.setClient(MetricHolder.MetricHolderType.LINE, udpClient_line);
				MonitoringClient.setClient(MetricHolder.MetricHolderType.HISTOGRAM, udpClient_line);
				// FEATURE_TRACKER shares the request client.
				MonitoringClient.setClient(MetricHolder.MetricHolderType.FEATURE_TRACKER, udpClient_request);
				MonitoringClient.initialize();
			}
			// If a key is absent, a null reaches System.setProperty or equals above and throws
			// NullPointerException, so the catch is reached and this line is skipped.
			TimeSeriesDispatcher.initialize();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occured at InstrumentInitiator : Instrumentation has not been enabled", e);
		}
	}

	/**
	 * Initiates metric collection over TCP clients and sets instrumentation enabled.
	 
	 * @param mi_domain_name
	 * @param appPort
	 * @throws Exception
	 */
	public static void initiateTCPClient(String mi_domain_name, String appPort) throws Exception {
		try {
			Configuration.load(System.getProperty("app.home") + "/conf/instrument-configuration.xml", true);
			System.setProperty("com.zoho.instrument.client.port", appPort);
			String localIp = InetAddress.getLocalHost().getHostAddress();
			// Unlike initiate, "default" here skips everything, including SQLHandler and
			// TimeSeriesDispatcher.
			if (!mi_domain_name.equals("default")) {
				// A single handshake instance is shared by all five holder types.
				HandShake handshake = new HandShake(mi_domain_name, "mi", localIp, appPort);
				MonitoringClient.initializeTCPClient(handshake, MetricHolder.MetricHolderType.REQUEST);
				MonitoringClient.initializeTCPClient(handshake, MetricHolder.MetricHolderType.LINE);
				MonitoringClient.initializeTCPClient(handshake, MetricHolder.MetricHolderType.HISTOGRAM);
				MonitoringClient.initializeTCPClient(handshake, MetricHolder.MetricHolderType.QUERY);
				MonitoringClient.initializeTCPClient(handshake, MetricHolder.MetricHolderType.FEATURE_TRACKER);
				MonitoringClient.initialize();
				SQLHandler.initialize();
				TimeSeriesDispatcher.initialize();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred at initializing : Instrumentation is not enabled", e);
		}
	}

	/**
	 * Loads all the properties specified in the file path passed as the parameter
	 * @param tagFilePath File path having instrument properties
	 */
	private static void loadProperties(String tagFilePath) {
		FileInputStream fis = null;
		try {
			File tagFile = new File(tagFilePath);

			// A missing file is logged, not thrown, so tagProperties stays empty.
			if (tagFile.exists()) {
				fis = new FileInputStream(tagFile);

				tagProperties.load(fis);
			} else {
				logger.log(Level.SEVERE, "instrument.properties property File is not found");
			}
		} catch (Exception excp) {
			logger.log(Level.SEVERE, "Exception while loading instrument.properties " + excp);
		} finally {
			// Closing is done separately and logged at INFO, so a close failure never hides a load
			// failure.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception excp) {
				logger.log(Level.INFO, "Exception while closing File input stream after loading tag properties" + excp);
			}
		}
	}

	public static String getProperty(String key) {
		return tagProperties.getProperty(key);
	}

}
