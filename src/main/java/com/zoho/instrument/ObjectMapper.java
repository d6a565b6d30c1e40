package com.zoho.instrument;

import com.zoho.instrument.cassandra.CassandraCall;
import com.zoho.instrument.ma.TrackerDataStore;
import com.zoho.instrument.redis.RedisCall;
import com.zoho.instrument.sql.ConnectionCall;
import com.zoho.instrument.sql.SQLCall;
import com.zoho.instrument.sql.SQLObject;

import java.util.Arrays;
import java.util.List;

/**
 * The fixed code of each class that goes on the wire: its place in this list, from 1. IO data
 * goes as IOAnalytics and a batch of stats as StatsVO.
 */
public class ObjectMapper {

	private static final List<Class<?>> classes = Arrays.<Class<?>>asList(SQLCall.class, ConnectionCall.class, RedisCall.class,
			CassandraCall.class, Request.class, SQLObject.class, IOAnalytics.class, TSHandler.TSDataContent.class,
			ThreadDataHandler.ThreadDataContent.class, TrackerDataStore.TrackerDataContent.class, StatsVO.class);

	/**
	 * @return the code, or 0 for a class that does not go on the wire
	 */
	public static int getCodeForClass(Class<?> clazz) {
		return classes.indexOf(clazz) + 1;
	}

	public static Class<?> getClassForCode(int code) {
		return code > 0 && code <= classes.size() ? classes.get(code - 1) : null;
	}
}
