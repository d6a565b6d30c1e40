/*
 * Reports the threads of requests flagged as hanged for as long as they stay stuck.
 * RequestHolder.isHanged registers a request through addThreadInfo. A daemon timer first runs
 * after one minute and then every minute, calling addHangedThreadsToMap and passing the result to
 * the shared metric holder as ThreadDataContent. A tracked request is reported only when its
 * thread's CPU time equals the value saved at the previous check. It is dropped when its
 * completion flag is 0 or its thread no longer exists.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadDataHandler {

    /**
     * Used as a concurrent set; ConcurrentHashMap allows removals inside the keySet loop.
     */
    private static Map<Request, Request> map = new ConcurrentHashMap<Request, Request>();
    private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
    private static MetricHolder holder;
    private static Logger logger = Logger.getLogger(ThreadDataHandler.class.getName());

    static {

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                try {
                    Map<ThreadInfoVO, ThreadInfoVO> hangedThreadInfo = addHangedThreadsToMap();
                    addThreadInfoToQueue(hangedThreadInfo);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while sending hanged thread data to MI", e);
                }
            }
        };
        new Timer(true).schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
    }

    public static void addThreadInfo(Request req) {
        map.put(req, req);
    }

    //Collects hanged requests whose thread CPU time has not changed since the last check.
    public static Map<ThreadInfoVO, ThreadInfoVO> addHangedThreadsToMap() {
        Map<ThreadInfoVO, ThreadInfoVO> hangedThreadInfo = new HashMap<ThreadInfoVO, ThreadInfoVO>();
        long time = System.currentTimeMillis();
        int offset = TimeZone.getDefault().getOffset(time);
        // This is the same minute flooring as TSHandler.addParamValue, so every entry from one run
        // shares a single minute timestamp.
        time += offset;

        //Min to mills (1* 60 * 1000) 
        time = (time / (60 * 1000)) * 60 * 1000;
        time -= offset;

        Set<Request> requests = map.keySet();
        for (Request req: requests) {
            // A flag of 1 keeps the request under watch and 0 drops it; any other value is kept
            // but not checked.
            if (req.getISCompleted() == 1) {
                long currentCpuTime = mxBean.getThreadCpuTime(req.getThreadID());
                // oldCpuTime was last written by RequestHolder.isHanged or by this loop, so
                // equality means no CPU was used since that check.
                if (currentCpuTime == req.oldCpuTime) {
                    ThreadInfo th = mxBean.getThreadInfo(req.getThreadID());
                    if (th != null) {
                        String stackTrace = Request.convertArrayToString(req.currentThread.getStackTrace());
                        ThreadInfoVO thInfo = new ThreadInfoVO(th.getThreadName(), th.getThreadId(), stackTrace, req.getStartTime(), req.getLogId());
                        thInfo.setTime(time);
                        hangedThreadInfo.put(thInfo, thInfo);
                    } else {
                        //the thread no longer exists
                        map.remove(req);
                    }
                } else {
                    // This becomes the new baseline, and the request is reported on the next run
                    // if its CPU time stays flat.
                    req.oldCpuTime = currentCpuTime;
                }
            } else if (req.getISCompleted() == 0) {
                map.remove(req);
            }
        }
        return hangedThreadInfo;
    }

    private static void addThreadInfoToQueue(Map<ThreadInfoVO, ThreadInfoVO> hangedThreadMap) {
        holder = RequestHolder.getMetricHolder();
        if (!hangedThreadMap.isEmpty()) {
            // Duplicates collapse under ThreadInfoVO equality because the map's key set is sent.
            holder.addMetrics(new ThreadDataContent(hangedThreadMap.keySet()));
        }
    }

    public static class ThreadDataContent {

        private Set<ThreadInfoVO> threadInfoSet;
        private int port;

        public ThreadDataContent(Set<ThreadInfoVO> threadInfoVOs) {
            this.threadInfoSet = threadInfoVOs;
        }

        public Set<ThreadInfoVO> getThreadInfoSet() {
            return threadInfoSet;
        }

        public void setThreadInfoSet(Set<ThreadInfoVO> threadInfoSet) {
            this.threadInfoSet = threadInfoSet;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }
}
