/*
 * Holds one named time series value with a running total and a count of merged values. equals and
 * hashCode use the four names, the time and the policy, never value or count. A ParamVO therefore
 * stays findable in a hash set while addValue changes it.
 */
package com.zoho.instrument;

import java.util.Objects;

/**
 * One time series value. Equal ones (same names, time and policy) are merged by TSHandler.
 */
public class ParamVO {

	private String moduleName;
	private String param;
	private String entity;
	private String category;
	private long time;
	private long value;
	/**
	 * Starts at 1 for the value given to the constructor.
	 */
	private int count = 1;
	/**
	 * Defaults to 0, the ordinal of SUM.
	 */
	private int policy;

	public static enum Policy {
		SUM, AVG;
	}

	public ParamVO(String moduleName, String param, String entity, String category, long time, long value) {
		this.moduleName = moduleName;
		this.param = param;
		this.entity = entity;
		this.category = category;
		this.time = time;
		this.value = value;
	}

	/**
	 * A value of 5 with count 1, then addValue(3), gives value 8 and count 2. The getters are not
	 * synchronized.
	 */
	public synchronized void addValue(long value) {
		this.value += value;
		count++;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getParam() {
		return param;
	}

	public String getEntity() {
		return entity;
	}

	public String getCategory() {
		return category;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Time and policy are part of the hash, so changing either while the object is in a hash set
	 * leaves it under its old hash.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public long getValue() {
		return value;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getPolicy() {
		return policy;
	}

	public void setPolicy(int policy) {
		this.policy = policy;
	}

	@Override
	public int hashCode() {
		return Objects.hash(moduleName, param, entity, category, time, policy);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ParamVO)) {
			return false;
		}
		ParamVO other = (ParamVO) obj;
		return Objects.equals(moduleName, other.moduleName) && Objects.equals(param, other.param)
				&& Objects.equals(entity, other.entity) && Objects.equals(category, other.category)
				&& time == other.time && policy == other.policy;
	}
}
