/*
 * Every 60 seconds, starting 15 seconds after init, a daemon timer gathers GC, heap pool, JIT
 * compilation, free memory and open file descriptor readings. populateMetrics prefixes each name
 * with the framework identifier and adds it to the TimeSeriesDispatcher stats holder, while
 * populateTSMetric wraps it in a ParamVO passed to TimeSeries.sum. GC time and compilation time
 * are sent as deltas against baselines kept in nameVsColl and oldCompilationTime. dumpMetrics is
 * public, and each call moves those baselines, so an extra call shortens the next reported delta.
 */
package com.zoho.instrument;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Responsible for collecting JVM metrics
 *
 */
public class JVMetrics {
	private static String framework_identifier = "com.zoho.sas";
	private static Logger logger = Logger.getLogger(JVMetrics.class.getName());
	/**
	 * Each collector name is mapped to a GarbageCollector that remembers its last collection time
	 */
	private static Map<String, GarbageCollector> nameVsColl = new HashMap<String, GarbageCollector>();
	private static CompilationMXBean compBean = ManagementFactory.getCompilationMXBean();
	private static boolean heap_mem_monitoring_disabled = Boolean.getBoolean(JVMetrics.class.getName()+".disableHeapMon");
	/**
	 * Stays null when the platform bean is not the Unix type, and then no Open_FD metric is sent.
	 */
	private static UnixOperatingSystemMXBean uosBean=null;
	/**
	 * Starts at zero, so the first run reports all compilation time since JVM start.
	 */
	private static long oldCompilationTime=0;
	/**
	 * Timer(String, true) starts a daemon thread named JVMMetrics when the class loads.
	 */
	private static Timer jvmMetrics=new Timer("JVMMetrics", true);

	/**
	 * Initialize gather metrics logic
	 */
	static void init() throws Exception {

		OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
		if(osBean instanceof UnixOperatingSystemMXBean) {
			uosBean = ((UnixOperatingSystemMXBean)osBean);
		}
		// Throwable is caught because an exception escaping a TimerTask would end the Timer thread
		// and stop all later runs.
		jvmMetrics.schedule(new TimerTask() {
			@Override
			public void run() {
				try{
					dumpMetrics();
				} catch (Throwable exc) {
					logger.log(Level.INFO, "Exception while jvm metrics", exc);
				}
			}
		}, 15 * 1000l,60*1000l);


	}
	
	public static void dumpMetrics(){
		dumpGCMetrics();
		dumpHeapSpaceMetrics();
		dumpCompilationTimeMetrics();
		dumpFreeMemoryPercentage();
		dumpFDMetrics();
	}

	private static void dumpFDMetrics() {
		if(uosBean!=null){
			long count = uosBean.getOpenFileDescriptorCount();
			populateMetrics("Open_FD", count);
		}
	}
	/**
	 * Dumps the current metrics related to the GC
	 */
	private static void dumpGCMetrics() {
		long currentGCTime = 0, totalGCCollectionTime = 0, totalGCCount = 0;
		List<GarbageCollectorMXBean> garbageCollectorBeans = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean bean : garbageCollectorBeans) {
			GarbageCollector collector = nameVsColl.get(bean.getName());
			if(collector == null) {
				collector = new GarbageCollector(bean);
				nameVsColl.put(bean.getName(), collector);
			}
			totalGCCollectionTime = bean.getCollectionTime(); //in millis
			totalGCCount = bean.getCollectionCount(); //This can return -1, if not defined
			totalGCCount = totalGCCount == -1 ? 0 : totalGCCount;
			// A new collector starts at zero, so the first run reports the full total; totals of
			// 1200 then 1500 ms send 1200 then 300.
			currentGCTime = totalGCCollectionTime - collector.lastGCCollectionTime;
			populateMetrics("GC_Collection_Time_"+bean.getName(),currentGCTime);
			// The count is sent as a running total, while the time on the next line is a delta.
			populateTSMetric(bean.getName() + "_GC_Count", totalGCCount, "GC_Count", "GC");
			populateTSMetric(bean.getName() + "_GC_Time", currentGCTime, "GC_Time", "GC");

			collector.lastGCCollectionTime = totalGCCollectionTime;
		}
	}
	/**
	 * Type to keep track of the GarbageCollector specific information
	 */
	static class GarbageCollector {
		String collectorName;
		long lastGCCollectionTime;
		GarbageCollector(GarbageCollectorMXBean bean) {
			this.collectorName = bean.getName();
		}

		public long lastCollectionTime(){
			return this.lastGCCollectionTime;
		}
		@Override
		public int hashCode() {
			return collectorName.hashCode();
		}
		@Override
		public boolean equals(Object collector) {
			return collectorName.equals(((GarbageCollectorMXBean)collector).getName());
		}
	}

	private static void dumpCompilationTimeMetrics() {
		long totalCompilationTime = compBean.getTotalCompilationTime();
		// Totals of 4000 then 4600 ms report 4000 on the first run and 600 on the second.
		long actualCompilationTime = totalCompilationTime - oldCompilationTime;
		oldCompilationTime = totalCompilationTime;
		populateMetrics("Compilation_Time",actualCompilationTime);
	}

	private static void dumpFreeMemoryPercentage(){
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory =  Runtime.getRuntime().freeMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();
		// Free memory is the heap not yet allocated plus the free part of what is allocated; max
		// 1024 MB, total 512, free 128 gives 640, so 62.5 rounds to 63 percent.
		long actualFreeMemory =  (maxMemory - totalMemory )+ freeMemory;
		long freeMemPercentage = Math.round(((actualFreeMemory / (double)maxMemory)) * 100);
		populateMetrics("Free_Memory_Percentage",freeMemPercentage);
	}

	private static void dumpHeapSpaceMetrics() {
		if(heap_mem_monitoring_disabled) {
			return;
		}
		List<MemoryPoolMXBean> memoryBeans = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean mxBean : memoryBeans) {
			String memoryName = mxBean.getName();
			MemoryUsage memObj = mxBean.getUsage();
			long used = memObj.getUsed();
			// MemoryUsage gives -1 when a pool has no defined maximum, which the integer division
			// below turns into 0.
			long max = memObj.getMax();
			long commited = memObj.getCommitted();
			instrumentHeapSpaceMetrics(memoryName, used, max, commited);
		}
	}

	private static void instrumentHeapSpaceMetrics(String memoryName, long used, long max, long committed){
		// Integer division truncates to whole megabytes, so 1,572,864 bytes reports as 1.
		populateTSMetric(memoryName, used/1024/1024, "Used", "jvmheap");
		populateTSMetric(memoryName, max/1024/1024, "Max", "jvmheap");
		populateTSMetric(memoryName, committed/1024/1024, "Commited", "jvmheap");
	}
	
	private static void populateTSMetric(String param, long value, String category, String entity){
		ParamVO vo = new ParamVO("Jvm-Parameters", param, entity, category, System.currentTimeMillis(), value);
		TimeSeries.sum(vo);
	}
	
	private static String constructFrameworkParameter(String param){
		return framework_identifier+"_"+param;
	}
	
	private static void populateMetrics(String paramName, long value) {
		String newParamName = constructFrameworkParameter(paramName);
		// The aggregation policy is passed as the ordinal of NONE, not the enum itself.
		TimeSeriesDispatcher.getStatsHolder().add(newParamName, System.currentTimeMillis(), value, StatsVO.AggregationPolicy.NONE.ordinal(), Stats.Scope.JVM, StatsVO.Space.FRAMEWORK);
	}
}
