/*
 * Checks health reporting: the periodic check that reports a blocked request as hanged and a busy
 * one as high CPU, the JVM metrics that land in stats and time series, and how time series points
 * and stats are merged. Private members of RequestHolder and TSHandler are reached through
 * reflection.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class HealthTest {

	private RecordingClient requests = RecordingClient.setFor(MetricHolder.MetricHolderType.REQUEST);

	/**
	 * Calls a private static RequestHolder method by name, with either no argument or one Request,
	 * so that the test drives the periodic checks itself.
	 */
	private static Object invoke(String name, Object... args) throws Exception {
		Method method = RequestHolder.class.getDeclaredMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[] { Request.class });
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	private static Object staticField(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	void blockedRequestIsReportedHangedThenAsThreadInfoUntilCompleted() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Request[] req = new Request[1];
		Thread worker = new Thread(() -> {
			InstrumentManager.startInstrumentation();
			req[0] = InstrumentManager.getCurrentRequest();
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException exc) {
				fail(exc);
			}
			InstrumentManager.finishInstrumentation();
		});
		worker.start();
		started.await();
		Thread.sleep(300);
		// The worker stays blocked in await through six checks: the first five send nothing, and
		// the sixth sends the request marked HANGED_STATUS with a trace showing where it waits.
		for (int check = 1; check <= 5; check++) {
			invoke("sendProblematicRequestsToServer");
		}
		assertNull(requests.next(1), "the first check only records the state");
		invoke("sendProblematicRequestsToServer");
		assertSame(req[0], requests.next(5));
		assertEquals(Request.HANGED_STATUS, req[0].getISFailed());
		assertTrue(req[0].asMap().get(Request.RequestMarshallerUtil.EXCEPTION_TRACE).toString().contains("CountDownLatch.await"));

		// The blocked request is listed; once oldCpuTime is set to -1 it counts as having used CPU
		// and is left out once; then it is listed again, and after it completes it is gone, with
		// nothing more sent.
		assertEquals(1, ThreadDataHandler.addHangedThreadsToMap().size());
		req[0].oldCpuTime = -1;
		assertTrue(ThreadDataHandler.addHangedThreadsToMap().isEmpty(), "CPU used since the last check");
		assertEquals(1, ThreadDataHandler.addHangedThreadsToMap().size());
		release.countDown();
		worker.join();
		assertTrue(ThreadDataHandler.addHangedThreadsToMap().isEmpty(), "completed");
		assertNull(requests.next(1), "reported once");
	}

	@Test
	void requestSpinningPastTheThresholdIsReportedHighCpu() throws Exception {
		// With the web CPU threshold set to 300, an idle request older than that is not flagged
		// and neither is a newly started one. A request that has spun 400 ms of CPU time and is
		// dated 350 ms old is flagged and marked HIGH_CPU_STATUS.
		Field threshold = RequestHolder.class.getDeclaredField("cpu_hogging_threshold_web");
		threshold.setAccessible(true);
		threshold.set(null, 300);
		InstrumentManager.startInstrumentation();
		Thread.sleep(400);
		assertFalse((Boolean) invoke("isCPUHoggingRequest", InstrumentManager.getCurrentRequest()), "idle");
		InstrumentManager.startInstrumentation();
		Request req = InstrumentManager.getCurrentRequest();
		assertFalse((Boolean) invoke("isCPUHoggingRequest", req), "young");
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		long end = threads.getCurrentThreadCpuTime() + TimeUnit.MILLISECONDS.toNanos(400);
		// The loop is measured in thread CPU time, not wall time, so the request really uses 400
		// ms of CPU; Math.sqrt only gives the loop work to do.
		while (threads.getCurrentThreadCpuTime() < end) {
			Math.sqrt(end);
		}
		Field startTime = Request.class.getDeclaredField("startTime");
		startTime.setAccessible(true);
		// Setting startTime to 350 ms ago makes the 400 ms of CPU exceed the request's age.
		startTime.set(req, System.currentTimeMillis() - 350);
		assertTrue((Boolean) invoke("isCPUHoggingRequest", req));
		assertEquals(Request.HIGH_CPU_STATUS, req.getISFailed());
		InstrumentManager.finishInstrumentation();
	}

	@Test
	void jvmMetricsLeaveStatsAndTimeSeries() throws Exception {
		RequestHolder.getMetricHolder();
		JVMetrics.dumpMetrics();
		Set<String> params = TimeSeriesDispatcher.getStatsHolder().takeBatch().stream().map(StatsVO::getParamName).collect(Collectors.toSet());
		// The JVM dump is expected to leave compilation time, free memory percentage, open file
		// descriptors and per-collector GC time as stats, and time series for jvmheap and
		// GC_Count.
		assertTrue(params.containsAll(Arrays.asList("com.zoho.sas_Compilation_Time", "com.zoho.sas_Free_Memory_Percentage", "com.zoho.sas_Open_FD")));
		assertTrue(params.stream().anyMatch(param -> param.startsWith("com.zoho.sas_GC_Collection_Time_")));
		Map<ParamVO, ParamVO> series = (Map<ParamVO, ParamVO>) staticField(TSHandler.class, "tsMap");
		assertTrue(series.keySet().stream().anyMatch(vo -> vo.getEntity().equals("jvmheap")));
		assertTrue(series.keySet().stream().anyMatch(vo -> vo.getCategory().equals("GC_Count")));
	}

	@Test
	void timeSeriesMergeWithinOneMinuteAndPolicy() throws Exception {
		staticField(TSHandler.class, "tsMap");
		Thread.sleep(200);
		// 1800000000000 is exactly 30000000 minutes, so the sums at +1 s and +59 s merge into 5
		// with count 2, +60 s starts its own minute, and the average at +2 s stays apart because
		// its policy differs.
		long minute = 1800000000000L;
		TimeSeries.sum(new ParamVO("test", "p", "e", "c", minute + 1000, 2));
		TimeSeries.sum(new ParamVO("test", "p", "e", "c", minute + 59000, 3));
		TimeSeries.sum(new ParamVO("test", "p", "e", "c", minute + 60000, 4));
		TimeSeries.avg(new ParamVO("test", "p", "e", "c", minute + 2000, 5));
		Map<ParamVO, ParamVO> series = (Map<ParamVO, ParamVO>) staticField(TSHandler.class, "tsMap");
		Map<String, String> merged = series.values().stream().filter(vo -> vo.getModuleName().equals("test"))
				.collect(Collectors.toMap(vo -> vo.getTime() + "/" + vo.getPolicy(), vo -> vo.getValue() + "x" + vo.getCount()));
		assertEquals(Map.of(minute + "/0", "5x2", (minute + 60000) + "/0", "4x1", minute + "/1", "5x1"), merged);
	}

	/**
	 * Each policy takes the values 2 and 5: SUM and AVG both hold 7 with count 2, and NONE keeps
	 * the last value, 5. A different space is kept apart, and takeBatch leaves the holder empty.
	 */
	@Test
	void statsMergeBySumAvgAndNone() {
		Stats stats = new Stats();
		for (StatsVO.AggregationPolicy policy : StatsVO.AggregationPolicy.values()) {
			stats.add(policy.name(), 1, 2, policy.ordinal(), Stats.Scope.JVM, StatsVO.Space.SERVICE);
			stats.add(policy.name(), 2, 5, policy.ordinal(), Stats.Scope.JVM, StatsVO.Space.SERVICE);
		}
		stats.add("SUM", 3, 1, StatsVO.AggregationPolicy.SUM.ordinal(), Stats.Scope.JVM, StatsVO.Space.FRAMEWORK);
		Map<String, String> merged = stats.takeBatch().stream()
				.collect(Collectors.toMap(vo -> vo.getParamName() + "/" + vo.getSpace(), vo -> vo.getValue() + "x" + vo.getCount()));
		assertEquals(Map.of("SUM/SERVICE", "7.0x2", "AVG/SERVICE", "7.0x2", "NONE/SERVICE", "5.0x2", "SUM/FRAMEWORK", "1.0x1"), merged);
		assertTrue(stats.takeBatch().isEmpty());
	}
}
