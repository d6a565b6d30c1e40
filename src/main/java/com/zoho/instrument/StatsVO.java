/*
 * Holds a metric as a map from small integer keys to values and exposes that map to the
 * compression layer through CompressVO. Typed getters turn the stored objects back into numbers
 * and fill in defaults: SUM for aggregation, 1 for count and SERVICE for space. Only the
 * param-name entry is marked compressable.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StatsVO implements CompressVO{
    
    /**
     * Keys into valueMap. getValueMap hands out the map keyed by these numbers, so changing a
     * number changes what readers of the map see.
     */
    public static final Integer PARAM = 1;
    public static final Integer SCOPE = 2;
    public static final Integer VALUE = 3;
    public static final Integer TIME = 4;
    public static final Integer AGGREGATION_POLICY = 5;
    public static final Integer COUNT = 6;
    public static final Integer SPACE = 7;
    
    Map<Integer,Object> valueMap = new HashMap<Integer,Object>();
    /**
     * Keys for which isCompressable returns true; only PARAM is added.
     */
    private static Set<Integer> payLoadEntries = new HashSet<Integer>();
    private static Space spaceArray[] = null;
    
    static{
        payLoadEntries.add(PARAM);
        // values() returns a new array on every call, so it is cached once for getSpace.
        spaceArray = Space.values();
    }

    public static enum AggregationPolicy{
        SUM,
        AVG,
        NONE;
    }
    
    public static enum Space{
        SERVICE, FRAMEWORK, COMP_FAILURE, SLOWNESS, NEW_COMP_FAILURE, DNSWMS, COMP_SLOWNESS, COMP_RX,COMP_TX;
    }
    
    public String getParamName() {
        return (String)valueMap.get(PARAM);
    }
    public void setParamName(String paramName) {
        valueMap.put(PARAM, paramName);
    }
    
    public int getScope() { 
        // Throws NullPointerException on unboxing if no scope was set.
        return (Integer) valueMap.get(SCOPE);
    }
    public void setScope(Integer scopeValue) {
        valueMap.put(SCOPE,scopeValue);
    }
    
    public double getValue() {
        // Parsing through toString accepts any stored numeric type; it throws if no value was set.
        return Double.valueOf(valueMap.get(VALUE).toString());
    }
    public void setValue(double value) {
        valueMap.put(VALUE,value);
    }
    
    public long getTime() {
        return Long.valueOf(valueMap.get(TIME).toString());
    }
    public void setTime(long time) {
        valueMap.put(TIME,time);
    }
    
    public void setAggrType(int aggregationPolicy) {
        valueMap.put(AGGREGATION_POLICY,aggregationPolicy);
    }
    public int getAggrType() {
        // When unset, this returns SUM's ordinal.
        return (Integer)(valueMap.get(AGGREGATION_POLICY) == null ? AggregationPolicy.SUM.ordinal() : valueMap.get(AGGREGATION_POLICY));
    }
    
    public void setCount(int count){
        valueMap.put(COUNT,count);
    }
    
    public int getCount(){
        // When unset, this returns 1.
        return (Integer)(valueMap.get(COUNT) == null ? 1 : valueMap.get(COUNT));
    }
    @Override
    public boolean isCompressable(Integer key) {
        return payLoadEntries.contains(key);
    }
    @Override
    public Map getValueMap() {
        return valueMap;
    }
    
    public void setSpace(int space) {
        valueMap.put(SPACE, space);
    }
    
    public Space getSpace() {
        // Missing space gives ordinal 0 (SERVICE); an ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException.
        int ordinal = valueMap.get(SPACE) == null ? 0 : (Integer) valueMap.get(SPACE);
        return spaceArray[ordinal];
    }
    
    @Override
    public String toString(){
        return valueMap.toString();
    }
}
