/*
 * Models one outbound call made during a request: its timing, failure details, byte counts and
 * destination, with the call type left to the subclass. start stamps the wall clock, derives the
 * offset from the current request and hands the call to InstrumentManager. complete turns the
 * stamp into a duration, and complete(Throwable) records the error first. asMap flattens the
 * fields under String keys for Request.asMap, and loadValues reads such a map back. Only addRx and
 * addTx are synchronized.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the recorded calls. startTime keeps the absolute clock; getStartTime is the offset from
 * the start of the request that was current when the call started.
 */
public abstract class Call implements CallInterface {

	protected long startTime;
	/**
	 * Milliseconds from the request's start; it stays 0 when no request is current at start.
	 */
	private long startOffset;
	private int callType;
	private int callNo;
	private long duration;
	private int isFailed;
	/**
	 * 1 from start until complete, 0 before start and after complete.
	 */
	private int isCompleted;
	private String errMsg;
	private String exceptionTrace;
	private long rx;
	private long tx;

	/**
	 * Joins the current request at once; without one the call is recorded nowhere.
	 */
	public void start() {
		startTime = System.currentTimeMillis();
		Request req = InstrumentManager.getCurrentRequest();
		if (req != null) {
			// A request started at 10000 and a call started at 10250 store an offset of 250.
			setStartTime(startTime - req.getStartTime());
		}
		isCompleted = 1;
		InstrumentManager.addCallToCurrentRequest(this);
	}

	public void complete() {
		// Measured against the absolute startTime, not the offset.
		duration = System.currentTimeMillis() - startTime;
		isCompleted = 0;
	}

	/**
	 * The error fields are set before complete() so a failed call still gets its duration. exc
	 * must be non-null, since getMessage is called on it. errMsg is null for a throwable without a
	 * message.
	 */
	public void complete(Throwable exc) {
		isFailed = 1;
		errMsg = exc.getMessage();
		exceptionTrace = Request.convertArrayToString(exc.getStackTrace());
		complete();
	}

	/**
	 * Adds the call to the current request when its duration reaches the threshold; 0 always adds.
	 */
	public void checkAndInstrument(int thresholdDuration) {
		// With a threshold of 100, a 99 ms call is not added and a 100 ms call is.
		if (getDuration() >= thresholdDuration) {
			InstrumentManager.addCallToCurrentRequest(this);
		}
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	/**
	 * Package-private: Request.addCall sets it to the list size after adding, so numbers run from
	 * 1 in the order calls were added.
	 */
	void setCallNo(int callNo) {
		this.callNo = callNo;
	}

	public int getCallNo() {
		return callNo;
	}

	public long getStartTime() {
		return startOffset;
	}

	public void setStartTime(long startOffset) {
		this.startOffset = startOffset;
	}

	public long getDuration() {
		return duration;
	}

	public int getISFailed() {
		return isFailed;
	}

	public int getISCompleted() {
		return isCompleted;
	}

	@Override
	public synchronized void addRx(long bytesRead) {
		rx += bytesRead;
	}

	@Override
	public synchronized void addTx(long bytesWritten) {
		tx += bytesWritten;
	}

	protected abstract String getDestination();

	/**
	 * Builds a new map on each call. The destination is computed by the subclass at this moment.
	 */
	public Map<Object, Object> asMap() {
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put(CallMarshallerUtil.CALL_TYPE, callType);
		map.put(CallMarshallerUtil.CALL_NO, callNo);
		map.put(CallMarshallerUtil.START_TIME, startOffset);
		map.put(CallMarshallerUtil.DURATION, duration);
		map.put(CallMarshallerUtil.IS_FAILED, isFailed);
		map.put(CallMarshallerUtil.ERR_MSG, errMsg);
		map.put(CallMarshallerUtil.EXCEPTION_TRACE, exceptionTrace);
		map.put(CallMarshallerUtil.RX, rx);
		map.put(CallMarshallerUtil.TX, tx);
		map.put(CallMarshallerUtil.DESTINATION, getDestination());
		return map;
	}

	/**
	 * The subclasses use Integer keys 1..7, so the base fields take String keys. The destination
	 * is derived from the subclass fields and is not read back.
	 */
	static class CallMarshallerUtil {
		static final String CALL_TYPE = "type";
		static final String CALL_NO = "callNo";
		static final String START_TIME = "start";
		static final String DURATION = "duration";
		static final String IS_FAILED = "failed";
		static final String ERR_MSG = "errMsg";
		static final String EXCEPTION_TRACE = "trace";
		static final String RX = "rx";
		static final String TX = "tx";
		static final String DESTINATION = "destination";
	}

	/**
	 * Each value is read through toString and parsed, so any Number or numeric String loads. A
	 * missing key gives 0, or null for the two strings, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public void loadValues(Map map) {
		callType = map.get(CallMarshallerUtil.CALL_TYPE) == null ? 0 : Integer.valueOf(map.get(CallMarshallerUtil.CALL_TYPE).toString());
		callNo = map.get(CallMarshallerUtil.CALL_NO) == null ? 0 : Integer.valueOf(map.get(CallMarshallerUtil.CALL_NO).toString());
		startOffset = map.get(CallMarshallerUtil.START_TIME) == null ? 0 : Long.valueOf(map.get(CallMarshallerUtil.START_TIME).toString());
		duration = map.get(CallMarshallerUtil.DURATION) == null ? 0 : Long.valueOf(map.get(CallMarshallerUtil.DURATION).toString());
		isFailed = map.get(CallMarshallerUtil.IS_FAILED) == null ? 0 : Integer.valueOf(map.get(CallMarshallerUtil.IS_FAILED).toString());
		errMsg = map.get(CallMarshallerUtil.ERR_MSG) == null ? null : map.get(CallMarshallerUtil.ERR_MSG).toString();
		exceptionTrace = map.get(CallMarshallerUtil.EXCEPTION_TRACE) == null ? null : map.get(CallMarshallerUtil.EXCEPTION_TRACE).toString();
		rx = map.get(CallMarshallerUtil.RX) == null ? 0 : Long.valueOf(map.get(CallMarshallerUtil.RX).toString());
		tx = map.get(CallMarshallerUtil.TX) == null ? 0 : Long.valueOf(map.get(CallMarshallerUtil.TX).toString());
	}
}
