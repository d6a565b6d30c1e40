/*
 * Records a Redis call as a Call with an operation code and a cluster address, and carries both
 * through an integer-keyed map. getInstance builds it from an enum constant, and start tags the
 * call type before delegating.
 */
package com.zoho.instrument.redis;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

import java.util.Map;

public class RedisCall extends Call {
	private String clusterIp;
	private int operation;
	
	/**
	 * Only the enum ordinal is kept, so reordering that enum's constants changes the recorded
	 * operation.
	 */
	public static RedisCall getInstance(Enum operation){
		RedisCall call = new RedisCall();
		call.setOperation(operation.ordinal());
		return call;
	}
	
	public void start(){
		setCallType(ObjectMapper.getCodeForClass(RedisCall.class));
		super.start();
	}

	public void setOperation(int Operation){
		this.operation=Operation;
	}
	
	public void setClusterIp(String ip){
		this.clusterIp=ip;
	}
	
	public String getClusterIP(){
		return this.clusterIp;
	}
	
	public Integer getOperation(){
		return this.operation;
	}

    protected String getDestination() {
        return getClusterIP();
    }


	static class RedisMarshallerUtil{
		   private static final Integer OPERATION = 1;
	       private static final Integer CLUSTERIP = 2;
    }

    public void loadValues(Map map) {
		super.loadValues(map);
		// A missing operation reads back as -1 and a missing cluster address as null.
		setOperation(map.get(RedisMarshallerUtil.OPERATION) == null ? -1 : Integer.valueOf(map.get(RedisMarshallerUtil.OPERATION).toString()));
		setClusterIp(map.get(RedisMarshallerUtil.CLUSTERIP) == null ? null : map.get(RedisMarshallerUtil.CLUSTERIP).toString());
    }


    /**
     * Adds keys 1 and 2 to the map built by Call; loadValues reads the same keys back, so both
     * must change together.
     */
    public Map<Object, Object> asMap() {
        Map map = super.asMap();
        map.put(RedisMarshallerUtil.OPERATION, getOperation());
        map.put(RedisMarshallerUtil.CLUSTERIP, getClusterIP());
        return map;
    }

	
}
