package com.zoho.instrument.memory;

import java.lang.management.ManagementFactory;

/**
 * Bytes allocated by a thread since it started, as the JVM counts them.
 */
public class MemoryAllocation {

	private static com.sun.management.ThreadMXBean tBean = (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean();

	public static long getAllocatedBytes(long threadId) {
		return tBean.getThreadAllocatedBytes(threadId);
	}
}
