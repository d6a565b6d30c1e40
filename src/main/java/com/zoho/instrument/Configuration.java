package com.zoho.instrument;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Thresholds read from instrument-configuration.xml, one element a constant:
 * &lt;constant name="SQL_CALL_DURATION" value="100"/&gt;
 */
public class Configuration extends DefaultHandler {

	private static Logger logger = Logger.getLogger(Configuration.class.getName());
	private static Map<Constants, Integer> constantMap = new ConcurrentHashMap<Constants, Integer>();

	public static enum Constants {
		IO_DATA_INTERVAL, CPU_HOGGING_THRESHOLD_WEB, CPU_HOGGING_THRESHOLD_SCHEDULES, CONNECTION_CALL_DURATION, SQL_CALL_DURATION,
		NO_OF_ROWS_ITERATED, METRIC_DATA_SIZE, MAX_METRIC_DATA_SIZE, STREAM_QUERY, REQUEST_DURATION;
	}

	/**
	 * An unconfigured constant reads 0, except CONNECTION_CALL_DURATION, which reads null.
	 */
	public static Integer getFromConstantMap(Constants constant) {
		Integer value = constantMap.get(constant);
		return value == null && constant != Constants.CONNECTION_CALL_DURATION ? Integer.valueOf(0) : value;
	}

	/**
	 * Loads the constants of the file; with reset, the values loaded before are dropped first. A
	 * missing file only logs.
	 */
	public static void load(String filePath, boolean reset) throws Exception {
		if (reset) {
			constantMap.clear();
		}
		if (!new File(filePath).exists()) {
			logger.log(Level.SEVERE, "instrument-configuration.xml is not found at " + filePath);
			return;
		}
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// external entities are never resolved from the configuration file
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		parser.parse(filePath, new Configuration());
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes att) {
		if (qName.equals("constant")) {
			constantMap.put(Constants.valueOf(att.getValue("name")), Integer.valueOf(att.getValue("value")));
		}
	}

	/**
	 * A failed request is always sent; others once their duration reaches REQUEST_DURATION (0: all).
	 */
	public static boolean isRequestEligibleToSend(Request req) {
		return req.getISFailed() == 1 || req.getDuration() >= getFromConstantMap(Constants.REQUEST_DURATION);
	}
}
