/*
 * Tracks requests while they run and passes finished or problem requests to a shared metric
 * holder. addStartedRequest records a request in a concurrent map, and addCompletedRequest takes
 * it out and queues its metrics if it qualifies. A daemon timer starts 15 s after class load and
 * repeats every 30 s. On each run it scans the map for requests that are CPU hogging or hanged,
 * reports them with their thread's current stack, and then sends queue-full stats from this holder
 * and from the time-series holder. The timer path and the completion path both report a request
 * only after removing it from the map, so whichever removes it first is the only one that reports
 * it.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestHolder {
    
    /**
     * Only the keys matter, because every put stores an empty string; a non-null result from
     * remove shows that this caller is the one that took the request out.
     */
    private static ConcurrentHashMap<Request,String> startedRequest = new ConcurrentHashMap<Request,String>();
    private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean(); 
    /**
     * Timer delay and period in milliseconds.
     */
    private static long hang_thread_start_delay =  15000;
    private static long hang_thread_interval =  30000;
    /**
     * Minimum alive time in ms before a web or schedule request is tested for CPU hogging; the
     * static block may replace these from configuration.
     */
    private static int cpu_hogging_threshold_web = 30000;
    private static int cpu_hogging_threshold_schedules = 60000;
    /**
     * Set in the static block and shared with TSHandler and ThreadDataHandler through
     * getMetricHolder.
     */
    private static MetricHolder holder = null;

    private static Logger logger = Logger.getLogger(RequestHolder.class.getName());

    static{
        try {
            JVMetrics.init();
            holder = new MetricHolder(MetricHolder.MetricHolderType.REQUEST);
            // A daemon thread, so this timer does not keep the JVM alive.
            Timer hangThreadIdentifier =  new Timer("Hang-Thread-Identifier", true);
            /*BEGIN- a configured value of 0 keeps the default threshold*/
            cpu_hogging_threshold_web = Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB) == 0 ? cpu_hogging_threshold_web : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB);
            cpu_hogging_threshold_schedules = Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES) == 0 ? cpu_hogging_threshold_schedules : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES);
            /*END- a configured value of 0 keeps the default threshold*/
            hangThreadIdentifier.schedule(new TimerTask() {
                
                @Override
                public void run() {
                    // An exception that escapes a TimerTask ends the Timer thread and cancels
                    // every later run, so everything is caught here.
                    try {
                        sendProblematicRequestsToServer();
                        holder.sendMetricQueueFullStats();
                        TimeSeriesDispatcher.getMetricHolder().sendMetricQueueFullStats();
                    } catch (Throwable exc) {
                        logger.log(Level.INFO,"Exception while sending hanged request to server",exc);
                    }
                            
                }
            },hang_thread_start_delay,hang_thread_interval);
        } catch (Throwable t) {
            // Failures are only logged, so class initialisation still completes.
            logger.log(Level.SEVERE,"Exception in RequestHolder initializing ",t);
        }     
    }
    
    public static void addStartedRequest(Request req){
        startedRequest.put(req,"");
    }
    
    public static void addCompletedRequest(Request req) throws Exception {
        // Removing first means that if the timer already reported and removed this request, value
        // is null and its metrics are not added a second time.
        String value = startedRequest.remove(req);
        if(Configuration.isRequestEligibleToSend(req) && ((value != null) && (req.canBeInstrumented))){
            holder.addMetrics(req);
        }
    }
    
    /*
     *Reports started requests that are CPU hogging or hanged, with the current stack trace of their thread.
     */
    private static void sendProblematicRequestsToServer(){
        // A ConcurrentHashMap iterator does not throw ConcurrentModificationException while other
        // threads add or complete requests.
        for (Iterator<Map.Entry<Request, String>> iterator = startedRequest.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Request, String> entry = iterator.next();
            Request req = entry.getKey();
            // isHanged runs only when the CPU check fails, so its baseline counters advance only
            // then. The remove check skips a request that was completed concurrently.
            if ((isCPUHoggingRequest(req) || isHanged(req)) && (startedRequest.remove(req) != null)) {
                // The stack of the request's thread at this moment shows where it is stuck or
                // spinning.
                StackTraceElement stackTraceElementArray[] = req.currentThread.getStackTrace();
                String trace = Request.convertArrayToString(stackTraceElementArray);
                req.setExceptionTrace(trace);
                req.setErrMsg("");
                req.computeCpuTimeAndMemoryAllocated();
                holder.addMetrics(req);
            }
        }
    }
    
    //Hanged when CPU time, blocked count and waited count of the thread stay unchanged.
    private static boolean isHanged(Request req){
        // Only requests whose duration is still 0 are tested.
        if(req.getDuration() == 0){
            // Returns null when the thread is no longer alive.
            ThreadInfo threadInfo = mxBean.getThreadInfo(req.getThreadID());
            if(threadInfo == null){
              return false;
            }
            long currentCpuTime = mxBean.getThreadCpuTime(req.getThreadID());
            long blockedCount = threadInfo.getBlockedCount();
            long waitedCount = threadInfo.getWaitedCount();
            // Any change in CPU time, blocked count or waited count stores a new baseline and
            // resets the streak. With the 30 s timer, a baseline followed by five unchanged checks
            // means about 150 s without progress.
            if((req.oldCpuTime == currentCpuTime) && (req.oldThreadBlockedCount == blockedCount) && (req.oldWaitedCount == waitedCount)){
                req.noOfSameStateSeen += 1;
                if(req.noOfSameStateSeen >= 5){// same thread state seen in 5 consecutive checks
                    req.setISFailed(Request.HANGED_STATUS);
                    // ThreadDataHandler then keeps reporting this thread every minute while its
                    // CPU time stays flat.
                    ThreadDataHandler.addThreadInfo(req);
                    return true;
                }
            } else {
                req.oldCpuTime = currentCpuTime;
                req.oldThreadBlockedCount = blockedCount;
                req.oldWaitedCount = waitedCount;
                req.noOfSameStateSeen = 0;
            }
        }
        return false;
    }
    
    private static boolean isCPUHoggingRequest(Request req){
        long threshold = 0;
        if((req.getRequestType()) == Request.requestType.SCHEDULE_REQUEST.ordinal())
            threshold = cpu_hogging_threshold_schedules;
        else
            threshold = cpu_hogging_threshold_web;
        
        logger.log(Level.FINE,"Threshold for request is {0}",threshold);
        long currentTime = System.currentTimeMillis();
        long requestCurrentAliveTime = currentTime - req.getStartTime();
        logger.log(Level.FINE,"request alive time "+requestCurrentAliveTime);
        // A request younger than its threshold is never flagged.
        if(requestCurrentAliveTime <= threshold){
            return false;
        }            
        // getThreadCpuTime reports nanoseconds, so the value is converted to ms before subtracting
        // req.getCpuTime().
        long currentCpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID()));
        long currentCPUTimeTakenByRequest = currentCpuTime - req.getCpuTime();
        // A CPU delta of zero means the thread did no work, so it is not hogging.
        if((currentCPUTimeTakenByRequest == 0) || (requestCurrentAliveTime == 0)){
            return false;
        }
        // Example: alive for 40,000 ms with 36,000 ms of CPU gives 90 and is flagged; 30,000 ms of
        // CPU gives 75 and is not.
        int percentageOfTimeTaken = (int)((currentCPUTimeTakenByRequest * 100L)/requestCurrentAliveTime);
        logger.log(Level.FINE,"percentage of time taken "+percentageOfTimeTaken);
        if(percentageOfTimeTaken >= 80){
            req.setISFailed(Request.HIGH_CPU_STATUS);
            return true;
        }
        return false;
    }
    
    public static MetricHolder getMetricHolder(){
        return holder;
    }
    
}
