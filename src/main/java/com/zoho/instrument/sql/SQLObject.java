/*
 * Holds one streamed SQL query with its request and call start times, thread id, call number and
 * cluster address. asMap writes these six fields under integer keys 1 to 6, and getObject rebuilds
 * an instance from such a map, so the key constants bind the two directions. The port has a setter
 * and a getter but appears in neither the map nor toString, so it is lost in a round trip.
 */
package com.zoho.instrument.sql;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class SQLObject{
	
    private Long reqStartTime;
    private Long callStartTime;
    private Long threadID;
    private String query;
    private int callNo;
    private int portNo;
    private String clusterIp;
    private static Logger logger = Logger.getLogger(SQLObject.class.getName());
    	    
    /**
     * callNo is unboxed into an int, so the Integer passed here must not be null.
     */
    public SQLObject(Long reqStartTime, Long callStartTime, String query, Long threadID, Integer callNo, String clusterIp) {
        this.reqStartTime = reqStartTime;
        this.callStartTime = callStartTime;
        this.query = query;
        this.threadID = threadID;
        this.callNo=callNo;
        this.clusterIp=clusterIp;
	}
    	    

	public Long getRequestStartTime() {
        return reqStartTime;
	}
	
    public void setRequestStartTime(Long reqStartTime) {
        this.reqStartTime = reqStartTime;
    }
	public long getCallStartTime() {
        return callStartTime;
	}

    public void setCallStartTime(Long time) {
        this.callStartTime = time;
    }
	
	public void setClusterIp(String clusterIp){
		this.clusterIp=clusterIp;
	}

	 public String getClusterIp(){
		return this.clusterIp;
	}
		
	 public Long getThreadID() {
        return threadID;
	 }

    public void setThreadID(Long threadID) {
        this.threadID = threadID;
    }
	     
    public String getQuery() {
        return query;
    }
    public void setQuery(String query) {
        this.query = query;
    }
    
    public Integer getCallNo() {
        return callNo;
    }
    public void setCallNo(Integer callNo) {
        this.callNo = callNo;
    }

    public void setPort(Integer portNo) {
        this.portNo = portNo;
    }

    public Integer getPort() {
        return this.portNo;
    }	
 
    static class SQLObjectMarshallerUtil {
        public static final Integer REQ_START_TIME = 1;
        public static final Integer CALL_START_TIME = 2;
        public static final Integer QUERY = 3;
        public static final Integer THREAD_ID = 4;
        public static final Integer CALL_NO = 5;
		public static final Integer CLUSTERIP = 6;
	}	    	
    
    /**
     * Missing times, thread id and call number become 0; a missing query or cluster address
     * becomes null. Numbers are parsed from their string form, so Integer, Long or digit-string
     * values load the same way.
     */
    public static SQLObject getObject(Map map) {
        SQLObject obj = new SQLObject(map.get(SQLObjectMarshallerUtil.REQ_START_TIME) == null ? 0 :
                        Long.valueOf(map.get(SQLObjectMarshallerUtil.REQ_START_TIME).toString()),
                map.get(SQLObjectMarshallerUtil.CALL_START_TIME) == null ? 0: Long.valueOf(map.get(SQLObjectMarshallerUtil.CALL_START_TIME).toString()),
                map.get(SQLObjectMarshallerUtil.QUERY) == null ? null : map.get(SQLObjectMarshallerUtil.QUERY).toString(),
                map.get(SQLObjectMarshallerUtil.THREAD_ID) == null ? 0: Long.valueOf(map.get(SQLObjectMarshallerUtil.THREAD_ID).toString()),
				map.get(SQLObjectMarshallerUtil.CALL_NO) == null ? 0: Integer.valueOf(map.get(SQLObjectMarshallerUtil.CALL_NO).toString()),
				map.get(SQLObjectMarshallerUtil.CLUSTERIP) == null ? null: map.get(SQLObjectMarshallerUtil.CLUSTERIP).toString()
		);
		return obj;
	}	
         
     /**
      * Builds a new HashMap on each call, so callers can add to it without changing this object.
      */
     public Map<Integer, Object> asMap() {
        Map<Integer, Object> map = new HashMap<Integer, Object>();
        map.put(SQLObjectMarshallerUtil.REQ_START_TIME, getRequestStartTime());
        map.put(SQLObjectMarshallerUtil.CALL_START_TIME, getCallStartTime());
        map.put(SQLObjectMarshallerUtil.QUERY, getQuery());
        map.put(SQLObjectMarshallerUtil.THREAD_ID, getThreadID());
        map.put(SQLObjectMarshallerUtil.CALL_NO, getCallNo());
		map.put(SQLObjectMarshallerUtil.CLUSTERIP, getClusterIp());
 		return map;
	}     
	   
	 /**
	  * The query text is left out of this summary.
	  */
	 public String toString(){
		return "[CallNo:"+getCallNo()+",ReqStartTime:"+getRequestStartTime() + ",ThreadID:"+getThreadID() +",CallStartTime:"+getCallStartTime() +",ClusterIP:"+getClusterIp()+"]";
	}
}
