package com.zoho.instrument;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queues metrics of one type; a daemon thread sends each with the client set for that type.
 */
public class MetricHolder {

	private static Logger logger = Logger.getLogger(MetricHolder.class.getName());
	static final int QUEUE_SIZE = 10000;
	private final MetricHolderType type;
	private final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(QUEUE_SIZE);
	private final AtomicInteger droppedCount = new AtomicInteger();

	public static enum MetricHolderType {
		REQUEST, LINE, HISTOGRAM, QUERY, FEATURE_TRACKER;
	}

	public MetricHolder(MetricHolderType metricHolderType) {
		this.type = metricHolderType;
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Object metric = queue.take();
						// Without a client for the type, the metric is dropped.
						StatsClient client = MonitoringClient.getClient(type);
						if (client != null) {
							client.sendDataToServer(metric);
						}
					} catch (Throwable exc) {
						logger.log(Level.INFO, "Exception while sending " + type + " metric", exc);
					}
				}
			}
		}, "mi-" + type + "-sender");
		sender.setDaemon(true);
		sender.start();
	}

	/**
	 * A full queue drops the metric and counts it.
	 */
	public void addMetrics(Object metric) {
		if (!queue.offer(metric)) {
			droppedCount.incrementAndGet();
		}
	}

	/**
	 * Reports the metrics dropped since the last call as a FRAMEWORK stat named after the type.
	 */
	public void sendMetricQueueFullStats() {
		int count = droppedCount.getAndSet(0);
		if (count > 0) {
			TimeSeriesDispatcher.getStatsHolder().add(type + "_Queue_Full", System.currentTimeMillis(), count, StatsVO.AggregationPolicy.SUM.ordinal(), Stats.Scope.JVM, StatsVO.Space.FRAMEWORK);
		}
	}
}
