/*
 * A Call subtype that records a Cassandra query, the cluster address used as its destination, a
 * user id and a count of rows iterated. The constructor sets the call type from the ObjectMapper
 * code for this class. asMap adds these four values to the parent's map under integer keys, and
 * loadValues reads them back from a map with the same keys, turning missing values into null or
 * zero.
 */
package com.zoho.instrument.cassandra;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

import java.util.Map;

public class CassandraCall extends Call{
	private String query;
	private String clusterIp;
	private long userId;
	private int noOfRowsIterated;
	
	public CassandraCall() {
		super();
		setCallType(ObjectMapper.getCodeForClass(CassandraCall.class));
	}
	
	public static CassandraCall newInstance() {
		return new CassandraCall();
	}
	
	/**
	 * userId must not be null, since setUserId unboxes it into a primitive long.
	 */
	public static CassandraCall newInstance(String clusterIp,String query, Long userId) {
		CassandraCall cassandraCall = new CassandraCall();
		cassandraCall.setQuery(query);
		cassandraCall.setClusterIp(clusterIp);
		cassandraCall.setUserId(userId);
		
		return cassandraCall;
	}


	public void setQuery(String query) {
	    this.query = query;
	}
	
	
	public String getQuery() {
	    return query;
	}
	
	public void setClusterIp(String clusterIp) {
		this.clusterIp = clusterIp;
	}

	public String getClusterIp() {
		return clusterIp;
	}
	
	public void setNoOfRowsIterated(int rowsIterated) {
		this.noOfRowsIterated = rowsIterated;
	}

	public int getNoOfRowsIterated() {
		return noOfRowsIterated;
	}
	
	@Override
	protected String getDestination() {
		return getClusterIp();
	}
	
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public long getUserId() {
		return userId;
	}
	
	/**
	 * These keys are what asMap writes and loadValues reads, so both must change together.
	 */
	static class CassandraMarshallerUtil{
		private static final Integer CLUSTER_IP = 1;
		private static final Integer QUERY = 2;
		private static final Integer USER_ID = 3;
		private static final Integer NO_OF_ROWS_ITERATED = 4;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public void loadValues(Map map) {
		super.loadValues(map);
		// Values are read through toString and parsed, so a USER_ID stored as the text "42" or as
		// a number both load as 42; a missing USER_ID or row count becomes 0.
		setClusterIp((map.get(CassandraMarshallerUtil.CLUSTER_IP) == null ? null : map.get(CassandraMarshallerUtil.CLUSTER_IP).toString()));
		setQuery((map.get(CassandraMarshallerUtil.QUERY) == null ? null : map.get(CassandraMarshallerUtil.QUERY).toString()));
		setUserId(map.get(CassandraMarshallerUtil.USER_ID) == null ? 0 : Long.valueOf(map.get(CassandraMarshallerUtil.USER_ID).toString()));
		setNoOfRowsIterated(map.get(CassandraMarshallerUtil.NO_OF_ROWS_ITERATED) == null ? 0 : Integer.valueOf(map.get(CassandraMarshallerUtil.NO_OF_ROWS_ITERATED).toString()));
	}

	@Override
	public Map<Object, Object> asMap() {
		// The parent's map is extended in place with the four fields, and then returned.
		Map<Object, Object> cassandraMap = super.asMap();
		cassandraMap.put(CassandraMarshallerUtil.CLUSTER_IP, getClusterIp());
		cassandraMap.put(CassandraMarshallerUtil.QUERY, getQuery());
		cassandraMap.put(CassandraMarshallerUtil.USER_ID, getUserId());
		cassandraMap.put(CassandraMarshallerUtil.NO_OF_ROWS_ITERATED, getNoOfRowsIterated());
		return cassandraMap;
	}
}
