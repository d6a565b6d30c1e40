/*
 * Records one request of the host: wall-clock start and duration, the thread's CPU time and
 * allocated bytes, wait and block counts, failure details, SQL byte totals and the Calls added to
 * it. start and complete bracket the work. Both call computeCpuTimeAndMemoryAllocated, which turns
 * its two readings into a difference only when called exactly that way. asMap flattens everything,
 * including each call's own map, under Integer keys for MarshallerV1.
 */
package com.zoho.instrument;

import com.zoho.instrument.memory.MemoryAllocation;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One unit of work of the host, between InstrumentManager.startInstrumentation and
 * finishInstrumentation on one thread, with the calls made in it.
 */
public class Request {

	public static final int HANGED_STATUS = 2;
	public static final int HIGH_CPU_STATUS = 3;
	/**
	 * True only when the system property named after this class plus ".disableCpuMon" is "true"
	 * when the class loads, as Boolean.getBoolean reads it.
	 */
	static boolean cpu_monitoring_disabled = Boolean.getBoolean(Request.class.getName() + ".disableCpuMon");
	private static ThreadMXBean tBean = ManagementFactory.getThreadMXBean();
	/**
	 * Shared by all requests, so log ids are unique and increasing within the JVM, starting at 1.
	 */
	private static AtomicLong logIdGenerator = new AtomicLong();

	public static enum requestType {
		WEB_REQUEST, SCHEDULE_REQUEST;
	}

	boolean canBeInstrumented = true;
	/**
	 * Set by start; computeCpuTimeAndMemoryAllocated reads it, so calling that before start throws
	 * NullPointerException.
	 */
	Thread currentThread;
	public int currentDataSize;
	long oldCpuTime;
	long oldThreadBlockedCount;
	long oldWaitedCount;
	int noOfSameStateSeen;

	private long threadID;
	private long waitedCount;
	private long blockedCount;
	private long startTime;
	private long cpuTime;
	private long memoryAllocated;
	private long duration;
	private boolean holdQueries;
	private int isFailed;
	private int isCompleted;
	/**
	 * Defaults to the WEB_REQUEST ordinal, 0.
	 */
	private int reqType = requestType.WEB_REQUEST.ordinal();
	private long logId;
	private String errMsg;
	private String exceptionTrace;
	private long sqlBytesIn;
	private long sqlBytesOut;
	/**
	 * Copy-on-write, so asMap can iterate while another thread adds calls without a
	 * ConcurrentModificationException.
	 */
	private List<Call> calls = new CopyOnWriteArrayList<Call>();

	public void start() {
		startTime = System.currentTimeMillis();
		currentThread = Thread.currentThread();
		// 1 while the request runs, 0 once complete.
		isCompleted = 1;
		logId = logIdGenerator.incrementAndGet();
		// On this first reading, cpuTime and memoryAllocated are still 0, so they receive the
		// thread's absolute totals.
		computeCpuTimeAndMemoryAllocated();
	}

	public void complete() {
		duration = System.currentTimeMillis() - startTime;
		// 120 ms of CPU at start and 150 ms at complete leave cpuTime at 30.
		computeCpuTimeAndMemoryAllocated();
		isCompleted = 0;
	}

	/**
	 * The first call stores the thread's CPU time (ms) and allocated bytes, the second the
	 * differences since the first.
	 */
	public void computeCpuTimeAndMemoryAllocated() {
		long threadId = currentThread.getId();
		// getThreadCpuTime returns -1 ns for a thread that is not alive or when CPU time
		// measurement is disabled; converted to milliseconds, that is 0.
		cpuTime = TimeUnit.NANOSECONDS.toMillis(tBean.getThreadCpuTime(threadId)) - cpuTime;
		memoryAllocated = MemoryAllocation.getAllocatedBytes(threadId) - memoryAllocated;
	}

	public void addCall(Call call) {
		// The number is the list size after adding, so the first call gets 1.
		calls.add(call);
		call.setCallNo(calls.size());
	}

	public void addSQLBytesIn(long bytes) {
		sqlBytesIn += bytes;
	}

	public void addSQLBytesOut(long bytes) {
		sqlBytesOut += bytes;
	}

	/**
	 * One element per line, each followed by a newline; an empty array gives an empty string.
	 */
	public static String convertArrayToString(StackTraceElement[] elements) {
		StringBuilder builder = new StringBuilder();
		for (StackTraceElement element : elements) {
			builder.append(element).append('\n');
		}
		return builder.toString();
	}

	public long getThreadID() {
		return threadID;
	}

	/**
	 * Filled only through this setter; start records currentThread but does not set threadID.
	 */
	public void setThreadID(long threadID) {
		this.threadID = threadID;
	}

	public long getWaitedCount() {
		return waitedCount;
	}

	public void setWaitedCount(long waitedCount) {
		this.waitedCount = waitedCount;
	}

	public long getBlockedCount() {
		return blockedCount;
	}

	public void setBlockedCount(long blockedCount) {
		this.blockedCount = blockedCount;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getCpuTime() {
		return cpuTime;
	}

	public long getDuration() {
		return duration;
	}

	public boolean getHoldQueries() {
		return holdQueries;
	}

	public void setHoldQueries(boolean holdQueries) {
		this.holdQueries = holdQueries;
	}

	public int getISFailed() {
		return isFailed;
	}

	public void setISFailed(int isFailed) {
		this.isFailed = isFailed;
	}

	public int getISCompleted() {
		return isCompleted;
	}

	public int getRequestType() {
		return reqType;
	}

	public void setRequestType(int requestType) {
		this.reqType = requestType;
	}

	public long getLogId() {
		return logId;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public void setExceptionTrace(String exceptionTrace) {
		this.exceptionTrace = exceptionTrace;
	}

	/**
	 * Builds a new map on each call. Calls go in list order, so their callNo values run 1, 2, 3.
	 */
	public Map<Integer, Object> asMap() {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(RequestMarshallerUtil.START_TIME, startTime);
		map.put(RequestMarshallerUtil.DURATION, duration);
		map.put(RequestMarshallerUtil.CPU_TIME, cpuTime);
		map.put(RequestMarshallerUtil.MEMORY_ALLOCATED, memoryAllocated);
		map.put(RequestMarshallerUtil.WAITED_COUNT, waitedCount);
		map.put(RequestMarshallerUtil.BLOCKED_COUNT, blockedCount);
		map.put(RequestMarshallerUtil.THREAD_ID, threadID);
		map.put(RequestMarshallerUtil.LOG_ID, logId);
		map.put(RequestMarshallerUtil.IS_FAILED, isFailed);
		map.put(RequestMarshallerUtil.IS_COMPLETED, isCompleted);
		map.put(RequestMarshallerUtil.REQUEST_TYPE, reqType);
		map.put(RequestMarshallerUtil.ERR_MSG, errMsg);
		map.put(RequestMarshallerUtil.EXCEPTION_TRACE, exceptionTrace);
		map.put(RequestMarshallerUtil.SQL_BYTES_IN, sqlBytesIn);
		map.put(RequestMarshallerUtil.SQL_BYTES_OUT, sqlBytesOut);
		List<Map<Object, Object>> callList = new ArrayList<Map<Object, Object>>();
		for (Call call : calls) {
			callList.add(call.asMap());
		}
		map.put(RequestMarshallerUtil.CALLS, callList);
		return map;
	}

	/**
	 * Keys 1 to 16 of the request map. Renumbering any of them changes the form of every request
	 * sent.
	 */
	static class RequestMarshallerUtil {
		static final Integer START_TIME = 1;
		static final Integer DURATION = 2;
		static final Integer CPU_TIME = 3;
		static final Integer MEMORY_ALLOCATED = 4;
		static final Integer WAITED_COUNT = 5;
		static final Integer BLOCKED_COUNT = 6;
		static final Integer THREAD_ID = 7;
		static final Integer LOG_ID = 8;
		static final Integer IS_FAILED = 9;
		static final Integer IS_COMPLETED = 10;
		static final Integer REQUEST_TYPE = 11;
		static final Integer ERR_MSG = 12;
		static final Integer EXCEPTION_TRACE = 13;
		static final Integer SQL_BYTES_IN = 14;
		static final Integer SQL_BYTES_OUT = 15;
		static final Integer CALLS = 16;
	}
}
