/*
 * Carries one snapshot of a thread's stack, tied to a request by logId and start time. Identity is
 * the thread id, log id and snapshot time only. Two snapshots of one thread for one request at the
 * same time therefore collapse in a set, whatever their stacks. asMap flattens the snapshot under
 * Integer keys 1 to 6 for MarshallerV1.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The live stack of a hanged request's thread at one minute.
 */
public class ThreadInfoVO {

	private String threadName;
	private long threadId;
	private String stackTrace;
	private long startTime;
	private long logId;
	/**
	 * Stays 0 until setTime is called. Because it is part of equality, set it before adding the
	 * object to a hash set.
	 */
	private long time;

	public ThreadInfoVO(String threadName, long threadId, String stackTrace, long startTime, long logId) {
		this.threadName = threadName;
		this.threadId = threadId;
		this.stackTrace = stackTrace;
		this.startTime = startTime;
		this.logId = logId;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public int hashCode() {
		return Objects.hash(threadId, logId, time);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ThreadInfoVO)) {
			return false;
		}
		ThreadInfoVO other = (ThreadInfoVO) obj;
		return threadId == other.threadId && logId == other.logId && time == other.time;
	}

	public Map<Integer, Object> asMap() {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(ThreadInfoMarshallerUtil.THREAD_NAME, threadName);
		map.put(ThreadInfoMarshallerUtil.THREAD_ID, threadId);
		map.put(ThreadInfoMarshallerUtil.STACK_TRACE, stackTrace);
		map.put(ThreadInfoMarshallerUtil.START_TIME, startTime);
		map.put(ThreadInfoMarshallerUtil.LOG_ID, logId);
		map.put(ThreadInfoMarshallerUtil.TIME, time);
		return map;
	}

	static class ThreadInfoMarshallerUtil {
		/**
		 * These are private in a nested class but still readable by ThreadInfoVO, since private
		 * members are visible throughout the top-level class.
		 */
		private static final Integer THREAD_NAME = 1;
		private static final Integer THREAD_ID = 2;
		private static final Integer STACK_TRACE = 3;
		private static final Integer START_TIME = 4;
		private static final Integer LOG_ID = 5;
		private static final Integer TIME = 6;
	}
}
