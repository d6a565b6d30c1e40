package com.zoho.instrument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The current batch of stats: one StatsVO per param, scope and space, merged by its aggregation
 * policy.
 */
public class Stats {

	private Map<String, StatsVO> batch = new HashMap<String, StatsVO>();

	public static enum Scope {
		JVM;
	}

	/**
	 * SUM and AVG add the value (AVG is the sum over the count), NONE keeps the last one; the count
	 * says how many were merged.
	 */
	public synchronized void add(String param, long time, long value, int aggregationPolicy, Scope scope, StatsVO.Space space) {
		String key = param + "$" + scope + "$" + space;
		StatsVO statsVO = batch.get(key);
		if (statsVO == null) {
			statsVO = new StatsVO();
			statsVO.setParamName(param);
			statsVO.setScope(scope.ordinal());
			statsVO.setSpace(space.ordinal());
			statsVO.setAggrType(aggregationPolicy);
			statsVO.setValue(value);
			statsVO.setCount(1);
			batch.put(key, statsVO);
		} else {
			statsVO.setValue(statsVO.getAggrType() == StatsVO.AggregationPolicy.NONE.ordinal() ? value : statsVO.getValue() + value);
			statsVO.setCount(statsVO.getCount() + 1);
		}
		statsVO.setTime(time);
	}

	/**
	 * Hands over the current batch and starts a new one.
	 */
	public synchronized Collection<StatsVO> takeBatch() {
		Collection<StatsVO> current = new ArrayList<StatsVO>(batch.values());
		batch.clear();
		return current;
	}
}
