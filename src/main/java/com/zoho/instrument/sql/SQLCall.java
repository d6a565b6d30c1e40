/*
 * Records one SQL statement: its query text, cluster address, user, rows iterated, and the heap
 * and socket bytes it used. start snapshots the thread's allocation counter and the socket's byte
 * counters. complete turns those snapshots into deltas, adds the socket bytes to the current
 * request, finishes the call, and then decides whether the query text is kept or streamed.
 * Per-request size limits from Configuration cap how much query text is kept. asMap and loadValues
 * carry every field through an integer-keyed map.
 */
package com.zoho.instrument.sql;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;
import com.zoho.instrument.memory.MemoryAllocation;

import java.util.Map;
import java.util.logging.Logger;

public class SQLCall extends Call {
    /**
     * True only when the system property named after this class plus ".enableMemory" equals
     * "true", ignoring case; it is read once when the class loads.
     */
    private static boolean memory_monitoring_enabled = Boolean.getBoolean(SQLCall.class.getName() + ".enableMemory");

    /**
     * Captured at construction, so allocation is measured for the thread that created the call,
     * whichever thread later calls complete.
     */
    private Thread currentThread = Thread.currentThread();
    private int rowsIterated; // number of rows in resultset
    private String query;
    private String clusterIp;
    private long userId;
    private long memoryAllocated;
    private MeteredSocket mSocket;
    private long bytesread;
    private long bytesWritten;
    private static Logger logger = Logger.getLogger(SQLCall.class.getName());
    
    public SQLCall(){
        setCallType(ObjectMapper.getCodeForClass(SQLCall.class));
	}
	
	/**
	 * Each compute step runs while its field is still 0, so it stores the raw counter as a
	 * baseline for complete.
	 */
	public void start(){
        super.start();
        computeMemoryAllocated();
        computeBytesRead();
        computeBytesWritten();
	}
	
	public static SQLCall newInstance(MeteredSocket meteredSocket, String query, String clusterIp, Long userId){
	    SQLCall sqlCall = new SQLCall();
	    sqlCall.setQuery(query);
	    sqlCall.setClusterIP(clusterIp);
	    sqlCall.setUserId(userId);
        sqlCall.mSocket = meteredSocket;
	    return sqlCall;
	}

    public void setNoOfRowsIterated(int rowsIterated){
		this.rowsIterated=rowsIterated;
	}
	
	public void setQuery(String query){
		this.query=query;
    }

    /**
     * Keeps the query text only while the request's running text size stays within the limits;
     * otherwise it replaces the text with "-".
     */
    public void checkAndSetQueryIfEligibleToSend() {
        Request req = InstrumentManager.getCurrentRequest();
        if(req == null) {
            return;
            }
        int totalDataSize = req.currentDataSize + query.length();
        // By Java precedence this reads: (size over METRIC_DATA_SIZE and (MAX_METRIC_DATA_SIZE is
        // 0, or checkSendCriteria fails, or size reaches MAX_METRIC_DATA_SIZE)) or the request
        // holds queries. With limits 1000 and 5000, a running size of 900 plus a 200-character
        // query gives 1100: a call that meets checkSendCriteria keeps its text, any other becomes
        // "-", and at 5000 or more every query is replaced.
        if (totalDataSize > Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE) &&
                    (Configuration.getFromConstantMap(Configuration.Constants.MAX_METRIC_DATA_SIZE ) == 0 ||
                            !checkSendCriteria() || totalDataSize >= Configuration.getFromConstantMap(Configuration.Constants.MAX_METRIC_DATA_SIZE)) ||
                    req.getHoldQueries()) {
               setQuery("-");
               // Counts the single character of "-" in place of the query.
               req.currentDataSize ++ ;
        }
        else {
            req.currentDataSize = totalDataSize;
            // When STREAM_QUERY is 1, each kept query is sent at once.
            if(Configuration.getFromConstantMap(Configuration.Constants.STREAM_QUERY) == 1 ) {
                SQLHandler.sendQueryToServer(this);
            }

        }
    }

    /**
     * A threshold of 0 turns its test off; a failed call qualifies whatever its duration or row
     * count.
     */
    public boolean checkSendCriteria(){
           if((Configuration.getFromConstantMap(Configuration.Constants.SQL_CALL_DURATION) != 0 &&
                getDuration() > Configuration.getFromConstantMap(Configuration.Constants.SQL_CALL_DURATION)) ||
                (Configuration.getFromConstantMap(Configuration.Constants.NO_OF_ROWS_ITERATED) != 0 &&
                        getNoOfRowsIterated() > Configuration.getFromConstantMap(Configuration.Constants.NO_OF_ROWS_ITERATED)) || getISFailed() == 1 ) {
                return true;
        }
        return false;
    }
	
	
	public void setClusterIP(String clusterIP){
		this.clusterIp=clusterIP;
	}
	
	public String getClusterIp(){
		return clusterIp;
	}
	
	public void setUserId(long userID){
		userId = userID;
	}
	
	
	public Number getUserId(){
		return userId;
	}
	
	public String getQuery(){
		return query;
	}
	
	public void setMemoryAllocated(long memoryAllocated){
		this.memoryAllocated = memoryAllocated;
	}

    public long getMemoryAllocated(){
        return this.memoryAllocated;
    }
	
	
	public int getNoOfRowsIterated(){
		return rowsIterated;
	}
	
	public void computeMemoryAllocated(){
	    if(!memory_monitoring_enabled){
	        return;
	    }
        // The second call, from complete, subtracts the baseline: a counter of 5000 bytes at start
        // and 7000 at complete stores 2000.
        setMemoryAllocated(MemoryAllocation.getAllocatedBytes(currentThread.getId()) - getMemoryAllocated());
	}

    protected String getDestination() {
        return getClusterIp();
    }

    /**
     * Uses the same baseline-then-delta scheme as computeMemoryAllocated; without a socket the
     * value stays 0.
     */
    public void computeBytesWritten() {
        if(mSocket != null) {
            setBytesWritten(mSocket.getBytesWritten() - getBytesWritten());
            }
    }

    public void computeBytesRead() {
        if(mSocket != null) {
            setBytesRead(mSocket.getBytesRead() - getBytesRead());
            }
    }

    public void setBytesRead(long bytesRead) {
	    this.bytesread = bytesRead;
	    }

    public void setBytesWritten(long bytesWritten) {
	    this.bytesWritten = bytesWritten;
	    }

    public long getBytesRead() {
	    return bytesread;
	    }

    public long getBytesWritten() {
	    return bytesWritten;
	    }

    /**
     * With no current request, the byte counts stay on this call only.
     */
    private void setBytesToRequest() {
        Request request = InstrumentManager.getCurrentRequest();
        if(request == null) {
            return;
            }
        request.addSQLBytesIn(getBytesRead());
        request.addSQLBytesOut(getBytesWritten());
        }
		
	/**
	 * Goes on only when getISCompleted is nonzero. The deltas must exist before setBytesToRequest
	 * adds them to the request. checkAndSetQueryIfEligibleToSend runs last because, through
	 * checkSendCriteria, it reads the duration and the failure flag.
	 */
	public void complete(){
        if(getISCompleted() == 0) {
            return;
            }
        computeMemoryAllocated();
        computeBytesRead();
        computeBytesWritten();
        setBytesToRequest();
        super.complete();
        checkAndSetQueryIfEligibleToSend();
	}
	
	/**
	 * Keys 1 to 7 are the same keys loadValues reads back, so both methods must change together.
	 */
	public Map<Object, Object> asMap(){
		Map<Object, Object> sqlMap = super.asMap();
		sqlMap.put(SQLMarshallerUtil.CLUSTER_IP, getClusterIp());
		sqlMap.put(SQLMarshallerUtil.QUERY, getQuery());
		sqlMap.put(SQLMarshallerUtil.ROWS_ITERATED, getNoOfRowsIterated());
		sqlMap.put(SQLMarshallerUtil.USER_ID, getUserId());
        sqlMap.put(SQLMarshallerUtil.MEMORY_ALLOCATED, getMemoryAllocated());
        sqlMap.put(SQLMarshallerUtil.BYTES_READ, getBytesRead());
        sqlMap.put(SQLMarshallerUtil.BYTES_WRITTEN, getBytesWritten());
		return sqlMap;
	}
	
	static class SQLMarshallerUtil{
		   private static final Integer CLUSTER_IP = 1;
	       private static final Integer QUERY = 2;
	       private static final Integer ROWS_ITERATED = 3;
	       private static final Integer USER_ID = 4;
           private static final Integer MEMORY_ALLOCATED = 5;
           private static final Integer BYTES_READ = 6;
           private static final Integer BYTES_WRITTEN = 7;
	}
	
	public void loadValues(Map map){
		super.loadValues(map);
		setClusterIP(map.get(SQLMarshallerUtil.CLUSTER_IP) == null ? null : map.get(SQLMarshallerUtil.CLUSTER_IP).toString());
		setQuery(map.get(SQLMarshallerUtil.QUERY) == null ? null : map.get(SQLMarshallerUtil.QUERY).toString());
		// Missing numeric fields read back as 0 and missing strings as null.
		setNoOfRowsIterated(map.get(SQLMarshallerUtil.ROWS_ITERATED) == null ? 0 : Integer.valueOf(map.get(SQLMarshallerUtil.ROWS_ITERATED).toString()));
		setUserId(map.get(SQLMarshallerUtil.USER_ID) == null ? 0 : Long.valueOf(map.get(SQLMarshallerUtil.USER_ID).toString()));
        setMemoryAllocated(map.get(SQLMarshallerUtil.MEMORY_ALLOCATED) == null ? 0 : Long.valueOf(map.get(SQLMarshallerUtil.MEMORY_ALLOCATED).toString()));
        setBytesRead(map.get(SQLMarshallerUtil.BYTES_READ) == null ? 0 : Long.valueOf(map.get(SQLMarshallerUtil.BYTES_READ).toString()));
        setBytesWritten(map.get(SQLMarshallerUtil.BYTES_WRITTEN) == null ? 0 : Long.valueOf(map.get(SQLMarshallerUtil.BYTES_WRITTEN).toString()));
	}
}
