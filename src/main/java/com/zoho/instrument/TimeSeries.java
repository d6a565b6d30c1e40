/*
 * Sets the SUM or AVG policy on a ParamVO before TSHandler buckets it.
 */
package com.zoho.instrument;

public class TimeSeries {
    
	public static void sum(ParamVO paramVO){
		paramVO.setPolicy(ParamVO.Policy.SUM.ordinal());
		TSHandler.addParamValue(paramVO);
	}
	
	public static void avg(ParamVO paramVO){
		paramVO.setPolicy(ParamVO.Policy.AVG.ordinal());
		TSHandler.addParamValue(paramVO);
	}
}
