package com.zoho.instrument.sql;

/**
 * The database driver's socket, as the caller of SQLCall.newInstance hands it in: its running byte
 * counts.
 */
public interface MeteredSocket {

	long getBytesRead();

	long getBytesWritten();
}
