/*
 * Holds the process-wide Stats batch and the LINE MetricHolder; creating the holder at class load
 * starts its sender thread. initialize starts a daemon timer that takes the batch every minute and
 * queues it.
 */
package com.zoho.instrument;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects stats from class load; once initialized, hands each minute's batch to the LINE holder.
 */
public class TimeSeriesDispatcher {

	private static Logger logger = Logger.getLogger(TimeSeriesDispatcher.class.getName());
	private static Stats stats = new Stats();
	private static MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.LINE);

	public static void initialize() {
		// First runs one minute after initialize, then every minute. Each call to initialize
		// starts another timer.
		new Timer("mi-stats-dispatcher", true).schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					Collection<StatsVO> batch = stats.takeBatch();
					// A minute with no stats queues nothing.
					if (!batch.isEmpty()) {
						holder.addMetrics(batch);
					}
				} catch (Throwable exc) {
					logger.log(Level.INFO, "Exception while dispatching stats", exc);
				}
			}
		}, 60 * 1000L, 60 * 1000L);
	}

	public static Stats getStatsHolder() {
		return stats;
	}

	public static MetricHolder getMetricHolder() {
		return holder;
	}
}
