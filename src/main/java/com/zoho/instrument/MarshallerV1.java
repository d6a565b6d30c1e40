/*
 * Turns agent data into byte packets. marshal picks the payload by the data's runtime type: a
 * Request or SQLObject becomes its own map, each content wrapper becomes a list of per-item maps,
 * a Set is taken as IO data already flattened by compressMap, and anything else is taken as a
 * collection of stats. The type code comes from ObjectMapper, so the class used here must be one
 * of its listed classes. unmarshal reverses the serialization.
 */
package com.zoho.instrument;

import com.zoho.instrument.ma.TrackerData;
import com.zoho.instrument.ma.TrackerDataStore;
import com.zoho.instrument.sql.SQLObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A packet is a map of the data's type code, the app port and the data in map form, written with
 * java.io serialization; it holds maps, sets, lists, strings and numbers only.
 */
public class MarshallerV1 {

	/**
	 * One map per IOAnalytics value; the keys of analyticsMap are not used, and equal maps
	 * collapse into one set entry.
	 */
	public static Set<Map<Integer, Object>> compressMap(Map<String, IOAnalytics> analyticsMap) {
		Set<Map<Integer, Object>> set = new HashSet<Map<Integer, Object>>();
		for (IOAnalytics analytics : analyticsMap.values()) {
			set.add(IOAnalytics.asMap(analytics));
		}
		return set;
	}

	public static byte[] marshal(Object data) throws IOException {
		// Defaults to the runtime class. The Set and stats branches replace it, because a class
		// such as HashSet or ArrayList has no code and would give 0.
		Class<?> type = data.getClass();
		Object payload;
		List<Map> list = new ArrayList<Map>();
		if (data instanceof Request) {
			payload = ((Request) data).asMap();
		} else if (data instanceof SQLObject) {
			payload = ((SQLObject) data).asMap();
		} else if (data instanceof TSHandler.TSDataContent) {
			for (ParamVO paramVO : ((TSHandler.TSDataContent) data).getTsSet()) {
				list.add(TSHandler.asMap(paramVO));
			}
			payload = list;
		} else if (data instanceof ThreadDataHandler.ThreadDataContent) {
			for (ThreadInfoVO threadInfo : ((ThreadDataHandler.ThreadDataContent) data).getThreadInfoSet()) {
				list.add(threadInfo.asMap());
			}
			payload = list;
		} else if (data instanceof TrackerDataStore.TrackerDataContent) {
			for (TrackerData trackerData : ((TrackerDataStore.TrackerDataContent) data).getTrackerData()) {
				list.add(trackerData.asMap());
			}
			payload = list;
		} else if (data instanceof Set) {
			// IO data, already in map form (compressMap)
			type = IOAnalytics.class;
			// Copied into a HashSet, whatever Set implementation was passed in.
			payload = new HashSet<Object>((Set) data);
		} else {
			// a batch of stats
			type = StatsVO.class;
			// Any other input must be a Collection of CompressVO, or a cast throws
			// ClassCastException. Each value map is copied into a new HashMap.
			for (Object statsVO : (Collection) data) {
				list.add(new HashMap<Object, Object>(((CompressVO) statsVO).getValueMap()));
			}
			payload = list;
		}
		Map<Integer, Object> packet = new HashMap<Integer, Object>();
		packet.put(PacketMarshallerUtil.TYPE, ObjectMapper.getCodeForClass(type));
		// Read from the system property on each call; it goes in as a String and is null when the
		// property is unset.
		packet.put(PacketMarshallerUtil.PORT, System.getProperty("com.zoho.instrument.client.port"));
		packet.put(PacketMarshallerUtil.DATA, payload);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it before the bytes are taken.
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(packet);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * The receiving side: a packet back to its map.
	 */
	public static Map<Integer, Object> unmarshal(byte[] packet) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(packet));
		// A packet whose root object is not a Map throws ClassCastException here; the key and
		// value types are not checked.
		return (Map<Integer, Object>) in.readObject();
	}

	/**
	 * Keys of the outer packet map.
	 */
	public static class PacketMarshallerUtil {
		public static final Integer TYPE = 1;
		public static final Integer PORT = 2;
		public static final Integer DATA = 3;
	}
}
