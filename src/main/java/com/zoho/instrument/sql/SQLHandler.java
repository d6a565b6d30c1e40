/*
 * Turns a finished SQL call into an SQLObject and queues it on a query MetricHolder. It does
 * nothing until initialize has created that holder.
 */
package com.zoho.instrument.sql;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.Request;

public class SQLHandler {
    private static MetricHolder holder = null;
    public static void initialize() {
        holder = new MetricHolder(MetricHolder.MetricHolderType.QUERY);
    }

    public static void sendQueryToServer(SQLCall sqlCall) {
                    if (holder != null) {
                        Request req = InstrumentManager.getCurrentRequest();
                        // The call start time stored is the request start plus the call's start
                        // time, e.g. 1000 + 250 = 1250. A current request is required here, and
                        // the caller in SQLCall checks for one first.
                        SQLObject obj = new SQLObject(req.getStartTime(),
                                sqlCall.getStartTime() + req.getStartTime(), sqlCall.getQuery(), req.getThreadID(),
                                sqlCall.getCallNo(), sqlCall.getClusterIp());
                        holder.addMetrics(obj);
                    }
    }
}
