package com.zoho.instrument;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IOAnalytics class keeps track of number of bytes being sent and received by each host. Hence
 * stores information about the destination ip, destination port, bytes sent and received by that host and the time at
 * which the current information is being recorded.
 *
 */
public class IOAnalytics
{
	/**
	 * The per-host counters kept here are never cleared; getMap hands the whole map out and puts a
	 * fresh one in its place.
	 */
	private static Logger logger = Logger.getLogger(IOAnalytics.class.getName());
	
	/**
	 * Hold the information of all the data sent or received. To be noted that, once the data got captured, all the information in this map
	 * is moved to a copyHolder before being processed. 
	 * </br>HashMap<String, IOAnalytics><blockquote><p></br>
	 * String </br>represents ip:port</br></br></blockquote>
	 */
	static volatile ConcurrentHashMap<String, IOAnalytics> analyticsHolder = new ConcurrentHashMap<String, IOAnalytics>();
	/**
	 * Holds the map most recently returned by getMap and is replaced on every call.
	 */
	static ConcurrentHashMap<String, IOAnalytics> copyHolder;
	static ThreadLocal<CallInterface> threadLocal = new ThreadLocal<CallInterface>();

	/**
	 * RX, TX, DESTINATION and TIME are the integer keys used by both asMap and getObject, so
	 * changing a value changes the layout both sides read.
	 */
	static final int RX=1;// represent received bytes
	static final int TX=2;// represent transferred bytes
	static final int DESTINATION=3;// represent destination
	static final int TIME=4;// represent time
	
	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public AtomicLong getRx() {
		return rx;
	}
	public void setRx(AtomicLong rx) {
		this.rx = rx;
	}
	public AtomicLong getTx() {
		return tx;
	}
	public void setTx(AtomicLong tx) {
		this.tx = tx;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	
	private Long time;
	private AtomicLong rx=new AtomicLong(0);
	private AtomicLong tx=new AtomicLong(0);
	private String destination;
	public IOAnalytics(String destination)
	{
		// Set once, when the first bytes for this ip:port reach the current map; later adds do not
		// update it.
		time = System.currentTimeMillis();
		this.destination = destination;
	}
	
	/**
	 * Installs MISocketImplFactory as the socket factory. Enables the usage of IOAnalytics.
	 * @throws IOException
	 */
	public static void initialize()throws IOException{
		// The JDK lets the socket factory be set only once per JVM; a second call throws
		// SocketException.
		Socket.setSocketImplFactory(new MISocketImplFactory());
		logger.log(Level.INFO, "IOAnalytics is enabled");
	}

	/**
	 * Replaces analyticsHolder with a new empty map and returns the previous one (kept as copyHolder),
	 * so that collection can go on while the returned data is processed
	 * @return the data captured so far
	 */
	public static Map getMap()throws Exception{
		copyHolder = analyticsHolder;
		analyticsHolder = new ConcurrentHashMap<String, IOAnalytics>();
		return copyHolder;
	}

	public static void setThreadLocal(CallInterface call){
		threadLocal.set(call);
	}
	
	public static void removeThreadLocal(){
		threadLocal.set(null);
	}
	/**
	 * Adds no of bytes received by a particular host to the HashMap. If no entries are there for that particular host already a new entry is made.
	 * @param destination
	 * @param bytesRead
	 * @param port
	 */
	public static void addRX(InetAddress destination, long bytesRead, int port){
		IOAnalytics analytics = analyticsHolder.get(destination.getHostAddress() + ":"+ port);
		if(analytics == null)
		{
			IOAnalytics analyticsObject = new IOAnalytics(destination.getHostAddress() + ":"+port);
			// If two threads create the same entry at once, putIfAbsent keeps only the first
			// object and both threads add to that one.
			analytics = analyticsHolder.putIfAbsent(destination.getHostAddress() + ":"+port, analyticsObject);
			analytics = analytics == null ? analyticsObject : analytics;
		}
		// Count 0 is still added, so the entry exists even when nothing was read.
		analytics.rx.addAndGet(bytesRead);
		// if a call is being served in this thread, a ThreadLocal object is associated with that
		// thread. so this is helpful in determining whether to increment or not.
		CallInterface call = threadLocal.get();
		if(call!=null){
			call.addRx(bytesRead);
		}
	}
	/**
	 * Adds no of bytes being sent to a particular host to the HashMap.If  no entries are there for that particular host already a new entry is made.
	 * @param destination
	 * @param bytesWritten
	 * @param port
	 */
	public static void addTX(InetAddress destination, long bytesWritten, int port){
		IOAnalytics analytics = analyticsHolder.get(destination.getHostAddress()+":"+port);
		if(analytics == null)
		{
			IOAnalytics analyticsObject = new IOAnalytics(destination.getHostAddress()+":"+port);
			analytics = analyticsHolder.putIfAbsent(destination.getHostAddress()+":"+port, analyticsObject);
			analytics = analytics == null ? analyticsObject : analytics;
		}
		analytics.tx.addAndGet(bytesWritten);
		CallInterface call = threadLocal.get();
		if(call!=null){
			call.addTx(bytesWritten);
		}
	}
	public static Map<Integer, Object> asMap(IOAnalytics analytics){
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		// Copies the counters into plain Longs, so the returned map is a snapshot rather than the
		// live AtomicLongs.
		map.put(RX, analytics.rx.get());
		map.put(TIME, analytics.time);
		map.put(TX,analytics.tx.get());
		map.put(DESTINATION, analytics.destination);
		return map;
	}
	public static IOAnalytics getObject(Map<Integer, Object> map){
		// Missing keys fall back to an empty destination, zero counts and time 0. RX and TX are
		// parsed through toString, so any numeric value is accepted, but TIME must be a Long.
		String destination= map.get(DESTINATION)==null ? "" : (String)map.get(DESTINATION);
		IOAnalytics analytics = new IOAnalytics(destination);
		// The constructor stamps the current time; the TIME line below overwrites it.
		analytics.rx=map.get(RX)==null ? new AtomicLong(0l) : new AtomicLong(Long.valueOf(map.get(RX).toString()) );
		analytics.tx=map.get(TX)==null ? new AtomicLong(0l) : new AtomicLong(Long.valueOf(map.get(TX).toString()) );
		analytics.time=map.get(TIME)==null ? 0L : (Long)map.get(TIME);
		return analytics;
	}
}
