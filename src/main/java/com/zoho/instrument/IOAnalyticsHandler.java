package com.zoho.instrument;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IOAnalyticsHandler initializes/starts the IOAnalytics for capturing and logging IO Data packets and
 * schedules dispatching of the captured data at regular intervals. 
 */
public class IOAnalyticsHandler {
	
	private static Logger logger=Logger.getLogger(IOAnalyticsHandler.class.getName());
	private static MetricHolder holder;
	private static Timer timer;
	/**
	 * Initializes IOAnalytics and schedules dispatching of captured data at regular intervals.
	 */
	public static void initialize(){
		try{
			IOAnalytics.initialize();
			timer=new Timer(true);
			TimerTask timerTask=new TimerTask() {
				@Override
				public void run() {
					try{
						ConcurrentHashMap analyticsMap;
						// getMap swaps in an empty map, so each run handles only what was captured
						// since the previous run.
						analyticsMap = (ConcurrentHashMap)IOAnalytics.getMap();
						if(analyticsMap!=null)
						{
							// Timer runs its tasks on one thread with fixed-delay scheduling, so
							// this sleep and the marshalling push back every later run.
							Thread.sleep(2000);
							Set<Map<Integer, Object>> set=MarshallerV1.compressMap(analyticsMap);
							holder=RequestHolder.getMetricHolder();
							holder.addMetrics(set);
						}
					}catch (Exception e) {
						logger.log(Level.SEVERE,"Exception while adding IO data to queue",e);
					}
					
				}
			};
			// If IO data interval is set to 0 explicitly value defaults to 5000ms. 
			long timeInterval = Configuration.getFromConstantMap(Configuration.Constants.IO_DATA_INTERVAL).intValue()==0 ? 5000 
					: Configuration.getFromConstantMap(Configuration.Constants.IO_DATA_INTERVAL).intValue();
			// The first run starts at once, then runs every timeInterval ms (5000 when configured
			// as 0). A negative interval makes schedule throw, and the exception is caught below.
			timer.schedule(timerTask, 0, timeInterval);
		}catch (Throwable e) {
			// Catches Throwable, so a failure here leaves IO analytics off without stopping the
			// caller.
			logger.log(Level.INFO,"Exception while initializing IOAnalytics",e);
		}
	}
	
	public static class AnalyticsData{
		Set set;
		int port;
		
		public AnalyticsData(Set set){
			this.set=set;
		}
		
		public void setPort(int port){
			this.port=port;
		}
		
		public int getPort(){
			return port;
		}
		
		public Set getSet(){
			return set;
		}
	}
	
}
