/*
 * Groups time-series values into one-minute buckets and sends them once a minute. addParamValue
 * moves each value's time to the start of its local minute and merges it into the ParamVO already
 * held for an equal key, using putIfAbsent. A daemon timer runs at once and then every 60 s. Each
 * run swaps in a fresh map and hands the old map's entries, wrapped in TSDataContent, to the
 * metric holder from RequestHolder. asMap and getObject convert a ParamVO to and from a map keyed
 * by the integer codes in TimeSeriesMarshallerUtil.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TSHandler {
    
    private static Logger logger = Logger.getLogger(TSHandler.class.getName());
    /**
     * Volatile, so adding threads see the new map once the timer swaps it in.
     */
    private static volatile ConcurrentHashMap<ParamVO, ParamVO> tsMap =  new ConcurrentHashMap<ParamVO, ParamVO>();
    private static MetricHolder holder;
    static {
        TimerTask tst = new TimerTask() {

            @Override
            public void run() {
                if(!tsMap.isEmpty()){
                    
                    // Swapping out the map lets new values go into a fresh bucket while the old
                    // one is sent.
                    Map<ParamVO, ParamVO> map =  tsMap;
                    tsMap =  new ConcurrentHashMap<ParamVO, ParamVO>();
                    
                    // Each key is also its own value, so the key set carries the merged values.
                    TSDataContent tsDataContent  =  new TSDataContent(map.keySet());
                    try {
                            // The holder is fetched on every run rather than once.
                            holder = RequestHolder.getMetricHolder();
                            holder.addMetrics(tsDataContent);
                    } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while sending TimeSeries metrics" + e);
                    }
                }
            }
        };
        // Runs first after zero delay, then every 60,000 ms.
        new Timer(true).schedule(tst,0, 1 * 60 * 1000);
    }
    
    public static void addParamValue(ParamVO paramVO){
        
        //using the following logic to provide same time for data in a minute
        long time = paramVO.getTime();
        // Example with an offset of 19,800,000 ms: a time of 1,000,059,999 becomes 1,019,859,999,
        // floors to 1,019,820,000, then returns to 1,000,020,000, the start of that local minute.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        time += offset;
        
        //Min to mills (1* 60 * 1000) 
        time = (time/(60 * 1000)) * 60 * 1000;
        time -= offset;
        
        paramVO.setTime(time);
        // putIfAbsent is atomic. The first ParamVO for a key is stored, and later equal ones are
        // folded into it with addValue.
        ParamVO stored = tsMap.putIfAbsent(paramVO, paramVO);
        if(stored != null){
            stored.addValue(paramVO.getValue());
        }
    }
    
    public static Map<Integer,Object> asMap(ParamVO paramVO){
        Map<Integer,Object> map = new HashMap<Integer,Object>();
        map.put(TimeSeriesMarshallerUtil.MODULE_NAME, paramVO.getModuleName());
        map.put(TimeSeriesMarshallerUtil.PARAM_NAME, paramVO.getParam());
        map.put(TimeSeriesMarshallerUtil.ENTITY, paramVO.getEntity());
        map.put(TimeSeriesMarshallerUtil.CATEGORY, paramVO.getCategory());
        map.put(TimeSeriesMarshallerUtil.TIME, paramVO.getTime());
        map.put(TimeSeriesMarshallerUtil.VALUE, paramVO.getValue());
        map.put(TimeSeriesMarshallerUtil.COUNT, paramVO.getCount());
        map.put(TimeSeriesMarshallerUtil.POLICY, paramVO.getPolicy());
        return map;
    }
    
    /**
     * A missing key becomes null for the string fields and 0 for time, value, count and policy.
     */
    public static ParamVO getObject(Map map) throws Exception{
        ParamVO paramVO = new ParamVO(
                (map.get(TimeSeriesMarshallerUtil.MODULE_NAME) == null ? null:map.get(TimeSeriesMarshallerUtil.MODULE_NAME).toString()),
                (map.get(TimeSeriesMarshallerUtil.PARAM_NAME) == null ? null:map.get(TimeSeriesMarshallerUtil.PARAM_NAME).toString()),
                (map.get(TimeSeriesMarshallerUtil.ENTITY) == null ? null:map.get(TimeSeriesMarshallerUtil.ENTITY).toString()),
                (map.get(TimeSeriesMarshallerUtil.CATEGORY) == null ? null:map.get(TimeSeriesMarshallerUtil.CATEGORY).toString()),
                (map.get(TimeSeriesMarshallerUtil.TIME) == null ? 0:Long.valueOf(map.get(TimeSeriesMarshallerUtil.TIME).toString())),
                (map.get(TimeSeriesMarshallerUtil.VALUE) == null ? 0:Long.valueOf(map.get(TimeSeriesMarshallerUtil.VALUE).toString()))
        );
        paramVO.setCount((map.get(TimeSeriesMarshallerUtil.COUNT) == null ? 0:Integer.valueOf(map.get(TimeSeriesMarshallerUtil.COUNT).toString())));
        paramVO.setPolicy((map.get(TimeSeriesMarshallerUtil.POLICY) == null ? 0:Integer.valueOf(map.get(TimeSeriesMarshallerUtil.POLICY).toString())));
        return paramVO;
    }
    
    /**
     * Integer key codes that asMap and getObject both use, so the two stay symmetric.
     */
    static class TimeSeriesMarshallerUtil{
        private static final Integer MODULE_NAME = 1;
        private static final Integer PARAM_NAME = 2;
        private static final Integer ENTITY = 3;
        private static final Integer CATEGORY = 4;
        private static final Integer TIME = 5;
        private static final Integer VALUE = 6;
        private static final Integer COUNT = 7;
        private static final Integer POLICY = 8;
    }

    public static class TSDataContent{
        
        private Set<ParamVO> tsSet;
        private int port;
        
        public TSDataContent(Set<ParamVO> tsVOs) {
            this.tsSet = tsVOs;
        } 
        
        public Set<ParamVO> getTsSet() {
            return tsSet;
        }
        public void setTsSet(Set<ParamVO> tsSet) {
            this.tsSet = tsSet;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }

}
