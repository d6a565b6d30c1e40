/*
 * Counts feature-usage events in memory and sends them to a monitoring server from a background
 * timer thread. Callers add TrackerData entries through the static addTrackerData, which keeps one
 * instance per equal entry and raises its hit count. The timer task swaps in a fresh map, waits,
 * then sends the old map's entries through the StatsClient fetched in initialize. Until initialize
 * runs, entries pile up in the current map and nothing drains them.
 */
package com.zoho.instrument.ma;

import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.MonitoringClient;
import com.zoho.instrument.StatsClient;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrackerDataStore extends TimerTask {
    private static Logger logger = Logger.getLogger(TrackerDataStore.class.getName());
    /**
     * Volatile so callers of addTrackerData on other threads see the map the timer thread swaps
     * in.
     */
    private static volatile ConcurrentHashMap<TrackerData, TrackerData> currentDataMap = new ConcurrentHashMap<TrackerData, TrackerData>();
    /**
     * Holds the map being drained; only the timer thread reads and writes it.
     */
    private static ConcurrentHashMap<TrackerData, TrackerData> previousDataMap ;
    private static boolean isInitialized = false;
    private StatsClient statsClient;

    public static void initialize() throws Exception {
        if (!isInitialized) {
            Timer timer = new Timer("mi-feature-tracking-thread", true);
            TrackerDataStore tds = new TrackerDataStore();
            tds.statsClient = MonitoringClient.getClient(MetricHolder.MetricHolderType.FEATURE_TRACKER) ;
            // The daemon flag keeps the timer from holding the JVM open. The first run starts
            // after 5 seconds, and because run never returns, the timer thread stays in that one
            // execution, so the 100 ms period never starts another.
            timer.schedule(tds, 5000L, 10 * 10L);
            isInitialized = true;
        } else {
            logger.log(Level.INFO, "Already feature tracking thread is initialized");
        }
    }

    public static void addTrackerData(TrackerData data){
        // putIfAbsent returns null for a new key, otherwise the stored instance. Either way hit()
        // lands on the one instance the map keeps, so equal entries collapse into a single counted
        // entry, even when the timer swaps in a new map meanwhile.
        TrackerData stored = currentDataMap.putIfAbsent(data, data);
        data = stored == null ? data : stored;
        data.hit();
    }

    public void run() {
        while(true) {
            try {
                previousDataMap = currentDataMap;
                currentDataMap = new ConcurrentHashMap<TrackerData, TrackerData>();
                // The sleep between the swap and the push lets callers that read the old map just
                // before the swap finish their hit before it is sent, so each cycle covers about
                // 10 seconds of data.
                Thread.sleep(10000L);
                push(previousDataMap);
            } catch (Throwable excp) {
                logger.log(Level.INFO, "Exception while sending feature tracking data", excp);
            }
        }
    }

    /**
     * Empty cycles send nothing; keys are the same instances as the values, so the key set carries
     * the counted entries.
     */
    private void push(ConcurrentHashMap<TrackerData, TrackerData> dataMap) throws Exception {
        if (!dataMap.isEmpty()) {
            Set<TrackerData> dataSet = dataMap.keySet();
            statsClient.sendDataToServer(new TrackerDataContent(dataSet));
        }
    }

    public static class TrackerDataContent {
        public Set<TrackerData> dataSet;
        public int port;

        public TrackerDataContent(Set<TrackerData> dataSet) {
            this.dataSet=dataSet;
        }
        public Set<TrackerData> getTrackerData(){
            return dataSet;
        }

        public void setPort(int port){
            this.port=port;
        }
        public int getPort(){
            return this.port;
        }
    }
}
