/*
 * Counts the hits of one named feature and turns them into a map keyed by small integer codes for
 * sending. Two instances are equal when their names match, whatever their counts, so a hash set
 * holds at most one per name.
 */
package com.zoho.instrument.ma;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One tracked feature, by name, with its hits.
 */
public class TrackerData {

	private String name;
	/**
	 * Atomic, so hits from concurrent threads are counted without a lock and none is lost.
	 */
	private AtomicInteger count = new AtomicInteger();

	public TrackerData(String name) {
		this.name = name;
	}

	public void hit() {
		count.incrementAndGet();
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TrackerData && name.equals(((TrackerData) obj).name);
	}

	public Map<Integer, Object> asMap() {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(TrackerDataMarshallerUtil.NAME, name);
		map.put(TrackerDataMarshallerUtil.COUNT, count.get());
		return map;
	}

	static class TrackerDataMarshallerUtil {
		static final Integer NAME = 1;
		static final Integer COUNT = 2;
	}
}
