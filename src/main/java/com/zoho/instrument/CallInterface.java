package com.zoho.instrument;

/**
 * What IOAnalytics counts into while a call is the thread's call.
 */
public interface CallInterface {

	void addRx(long bytesRead);

	void addTx(long bytesWritten);
}
