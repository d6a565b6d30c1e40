/*
 * Checks that a MetricHolder whose client is stuck drops what its queue cannot hold and reports
 * the number dropped once, as a framework stat.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MetricHolderTest {

	@Test
	void fullQueueDropsAndReportsTheCountOnce() throws Exception {
		CountDownLatch sending = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		MonitoringClient.setClient(MetricHolder.MetricHolderType.HISTOGRAM, new StatsClient() {
			public void initialize(String ip, int port) {
			}

			public void sendDataToServer(Object data) throws Exception {
				sending.countDown();
				release.await();
			}
		});
		MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.HISTOGRAM);
		holder.addMetrics("first");
		// Once the client is inside sendDataToServer, the first item has left the queue, so the
		// next QUEUE_SIZE items fill it and the last three are dropped.
		assertTrue(sending.await(5, TimeUnit.SECONDS));
		for (int i = 0; i < MetricHolder.QUEUE_SIZE + 3; i++) {
			holder.addMetrics(i);
		}
		// Called twice, yet the batch holds one stat of value 3, so the count is reported only
		// once.
		holder.sendMetricQueueFullStats();
		holder.sendMetricQueueFullStats();
		release.countDown();

		Collection<StatsVO> batch = TimeSeriesDispatcher.getStatsHolder().takeBatch();
		assertEquals(1, batch.size());
		StatsVO stat = batch.iterator().next();
		assertEquals("HISTOGRAM_Queue_Full", stat.getParamName());
		assertEquals(3, stat.getValue());
		assertEquals(StatsVO.Space.FRAMEWORK, stat.getSpace());
	}
}
