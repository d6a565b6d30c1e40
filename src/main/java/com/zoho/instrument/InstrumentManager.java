package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages per-thread {@link Request} instrumentation.
 *
 */
public class InstrumentManager{

	/**
	 * Holds one Request per thread; startInstrumentation sets it and finishInstrumentation clears
	 * it.
	 */
	private static ThreadLocal<Request> threadLocal = new ThreadLocal<Request>();
	private static Logger logger = Logger.getLogger(InstrumentManager.class.getName());
	private static ThreadMXBean tBean = ManagementFactory.getThreadMXBean();
	public static final String REQ_CHAIN = "req-mi-chain";
	public static final String DELIMITER = "$";
	public static String ip;
	private static String localIpPort; 
	/**
	 * Same as localIpPort, but with the ip replaced by InstrumentUtil.getIpAsInteger(ip).
	 */
	public static String encryptedIpPort;

	static boolean instrumentRequestEnabled = false;
	/**
	 * Initialize process. 
	 */
	static void initialize() {
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
			String port = System.getProperty("com.zoho.instrument.client.port");
			// These fields are set only when the port property exists and
			// com.zoho.instrument.req.chain is true. Otherwise getLocalIpPort and
			// getEncryptedIpPort return null.
			if (ip != null && port != null && Boolean.getBoolean("com.zoho.instrument.req.chain")) {
				localIpPort = ip+":"+port;
				int ipNum = InstrumentUtil.getIpAsInteger(ip);
				encryptedIpPort = ipNum+":"+port;
				instrumentRequestEnabled = true;
			}
			// Runs whether or not request chaining is enabled.
			IOAnalyticsHandler.initialize();
		}catch(Exception excp) {
			logger.log(Level.SEVERE,"Exception while initializing InstrumentManager ",excp);
		}
	}
	/**
	 * Starts instrumentation of a request on the current thread.
	 */
	public static void startInstrumentation() {
		try {
			Request req = new Request();
			req.start();
			threadLocal.set(req);
			long thID = Thread.currentThread().getId();
			// The thread id must be set before startCPUProfile, which looks up ThreadInfo by it.
			req.setThreadID(thID);
			startCPUProfile(req);
			RequestHolder.addStartedRequest(req);
		}catch(Exception excp) {
			logger.log(Level.INFO,"Exception while starting instrument",excp);
		}

	}
	/**
	 * Add call to the request associated with the current thread.
	 * @param call the call detail to add
	 */
	static void addCallToCurrentRequest(Call call) {
		Request req = threadLocal.get();
		if(req != null) {
			req.addCall(call);
		}
	}
	/**
	 * Check the current ThreadLocal object and return the request information.
	 * @return the Request object associated to the thread.
	 */
	public static Request getCurrentRequest() {
		return threadLocal.get();
	}
	/**
	 * Finish the instrumentation, called at the end of the request lifecycle
	 */
	public static void finishInstrumentation() {
		try {
			Request req = threadLocal.get();
			// Without a matching startInstrumentation on this thread, nothing is recorded.
			if(req == null) {
				return;
			}
			req.complete();
			completeCpuProfile(req);
			RequestHolder.addCompletedRequest(req);
		}catch(Exception exc) {
			logger.log(Level.INFO,"Exception while completing Instrument",exc);
		}finally {
			// Clears the slot even when completing fails, so a reused thread does not carry this
			// request into its next unit of work.
			threadLocal.set(null);
		}
	}
	/**
	 * Sets whether the current request holds its instrumented queries.
	 * @param holdQueries
	 */
	public static void holdInstrumentedQueries(boolean holdQueries) {
		try {
			Request req = threadLocal.get();
			if(req == null) {
				return;
			}
			req.setHoldQueries(holdQueries);
		}catch(Exception exc) {
			logger.log(Level.INFO,"Exception while setting hold instrumented queries",exc);
		}
	}
	
	public static String getLocalIpPort() {
		return localIpPort;
	}
	
	public static String getEncryptedIpPort() {
		return encryptedIpPort;
	}
	
	private static void startCPUProfile(Request req)  {
		if(!Request.cpu_monitoring_disabled) {
			ThreadInfo info = tBean.getThreadInfo(req.getThreadID());
			// Stores the counts at start; completeCpuProfile replaces them with the difference.
			// For example, 10 waits at start and 14 at finish gives 4.
			req.setWaitedCount(info.getWaitedCount());
			req.setBlockedCount(info.getBlockedCount());
		}
	}
	
	private static void completeCpuProfile(Request req)  {
		if(!Request.cpu_monitoring_disabled) {
			ThreadInfo info = tBean.getThreadInfo(req.getThreadID());
			req.setWaitedCount(info.getWaitedCount()-req.getWaitedCount());
			req.setBlockedCount(info.getBlockedCount()-req.getBlockedCount());
		}
	}
}
