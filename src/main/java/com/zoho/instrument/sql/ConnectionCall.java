/*
 * Times the opening of a database connection to a cluster address, then passes a configured
 * duration threshold to checkAndInstrument on completion. Its one extra field, the cluster
 * address, travels through an integer-keyed map.
 */
package com.zoho.instrument.sql;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.Map;

public class ConnectionCall  extends Call{
    private String clusterIP;

    public ConnectionCall(){
        setCallType(ObjectMapper.getCodeForClass(ConnectionCall.class));
    }

    /**
     * Unlike the other calls this skips super.start. The start time becomes an offset from the
     * current request's start: a request begun at 1000 ms with the connection opened at 1250 ms
     * gives 250. With no current request, the wall-clock value stored in startTime stays.
     */
    public void start(){
        Request req = InstrumentManager.getCurrentRequest();
        startTime = System.currentTimeMillis();
        if(req!=null){
            setStartTime(startTime - req.getStartTime());
        }
    }

    public static ConnectionCall newInstance(String clusterIP){
        ConnectionCall connCall = new ConnectionCall();
        connCall.setClusterIP(clusterIP);
        return connCall;
    }

    public void setClusterIP(String clusterIP){
        this.clusterIP=clusterIP;
    }

    public String getClusterIP(){
        return clusterIP;
    }

    protected String getDestination() {
        return getClusterIP();
    }


    public void complete(){
        super.complete();
        // An unset threshold counts as 0.
        int thresholdDuration = Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION) == null ? 0 : Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION);
        checkAndInstrument(thresholdDuration);
    }

    public Map<Object, Object> asMap() {
        Map map = super.asMap();
        map.put(ConnectionCallMarshallerUtil.CLUSTER_IP, getClusterIP());
        return map;
    }

    static class ConnectionCallMarshallerUtil{
        private static final Integer CLUSTER_IP = 1;
    }

    public void loadValues(Map map) {
        super.loadValues(map);
        // A missing cluster address reads back as null.
        setClusterIP(map.get(ConnectionCallMarshallerUtil.CLUSTER_IP) == null ? null : map.get(ConnectionCallMarshallerUtil.CLUSTER_IP).toString());
    }
}
