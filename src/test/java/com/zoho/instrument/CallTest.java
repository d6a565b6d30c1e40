/*
 * Exercises call recording within a request: each test starts a request on its own thread under an
 * empty configuration, records SQL, connection, Redis and Cassandra calls, and checks what the
 * finished request or the QUERY client receives. The configure helper writes a temporary XML file
 * of constants and loads it, so each test sets only the thresholds it needs.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.cassandra.CassandraCall;
import com.zoho.instrument.redis.RedisCall;
import com.zoho.instrument.sql.ConnectionCall;
import com.zoho.instrument.sql.MeteredSocket;
import com.zoho.instrument.sql.SQLCall;
import com.zoho.instrument.sql.SQLHandler;
import com.zoho.instrument.sql.SQLObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CallTest {

	enum Operation {
		GET, SET
	}

	static {
		System.setProperty("com.zoho.instrument.sql.SQLCall.enableMemory", "true");
	}

	/**
	 * JUnit makes a new instance for each test method, so each test registers a fresh REQUEST
	 * client and sees only its own requests.
	 */
	private RecordingClient requests = RecordingClient.setFor(MetricHolder.MetricHolderType.REQUEST);

	/** Loads a configuration file holding the given constants, and only those. */
	static void configure(Object... nameValues) throws Exception {
		StringBuilder xml = new StringBuilder("<configuration>");
		for (int i = 0; i < nameValues.length; i += 2) {
			// Arguments alternate name then value: configure("A", 1, "B", 2) writes two constant
			// elements, and no arguments give an empty configuration.
			xml.append("<constant name='" + nameValues[i] + "' value='" + nameValues[i + 1] + "'/>");
		}
		File file = File.createTempFile("instrument-configuration", ".xml");
		Files.writeString(file.toPath(), xml + "</configuration>");
		Configuration.load(file.getPath(), true);
	}

	@BeforeEach
	void startRequest() throws Exception {
		// Loading a file with no constants clears the thresholds an earlier test configured before
		// the request starts.
		configure();
		InstrumentManager.startInstrumentation();
	}

	/**
	 * Finishes a request the test left open and waits for it here, so that it cannot reach the
	 * next test's client.
	 */
	@AfterEach
	void finishRequest() throws Exception {
		if (InstrumentManager.getCurrentRequest() != null) {
			InstrumentManager.finishInstrumentation();
			requests.next(5);
		}
	}

	/**
	 * Runs the call through start and complete and returns the query it kept, which reads "-" when
	 * the query was dropped.
	 */
	private static String queryAfterRun(SQLCall call) {
		call.start();
		call.complete();
		return call.getQuery();
	}

	/**
	 * The four calls are expected in the order they completed, numbered from 1, each with its
	 * destination; the Redis map holds the operation's ordinal under key 1, and the Cassandra map
	 * holds its query and the 42 under keys 2 and 3.
	 */
	@Test
	void finishedRequestIsHandedOnWithItsCallsInOrder() throws Exception {
		Request req = InstrumentManager.getCurrentRequest();
		queryAfterRun(SQLCall.newInstance(null, "select 1", "db:3306", 1L));
		ConnectionCall connection = ConnectionCall.newInstance("db:3306");
		connection.start();
		connection.complete();
		RedisCall redis = RedisCall.getInstance(Operation.SET);
		redis.setClusterIp("cache:6379");
		redis.start();
		redis.complete();
		CassandraCall cassandra = CassandraCall.newInstance("ring:9042", "select * from users", 42L);
		cassandra.start();
		cassandra.complete();
		// Allocating 100000 bytes on this thread before finishing lets the test expect at least
		// that much memory charged to the request.
		byte[] work = new byte[100000];
		InstrumentManager.finishInstrumentation();
		assertSame(req, requests.next(5));

		Map<Integer, Object> map = req.asMap();
		assertEquals(0, req.getISCompleted());
		assertEquals(Thread.currentThread().getId(), map.get(Request.RequestMarshallerUtil.THREAD_ID));
		assertTrue((Long) map.get(Request.RequestMarshallerUtil.MEMORY_ALLOCATED) >= work.length);
		List<Map<Object, Object>> calls = (List<Map<Object, Object>>) map.get(Request.RequestMarshallerUtil.CALLS);
		assertEquals(4, calls.size());
		int[] types = { ObjectMapper.getCodeForClass(SQLCall.class), ObjectMapper.getCodeForClass(ConnectionCall.class),
				ObjectMapper.getCodeForClass(RedisCall.class), ObjectMapper.getCodeForClass(CassandraCall.class) };
		for (int i = 0; i < 4; i++) {
			assertEquals(types[i], calls.get(i).get(Call.CallMarshallerUtil.CALL_TYPE));
			assertEquals(i + 1, calls.get(i).get(Call.CallMarshallerUtil.CALL_NO));
		}
		assertEquals(Arrays.asList("db:3306", "db:3306", "cache:6379", "ring:9042"),
				calls.stream().map(call -> call.get(Call.CallMarshallerUtil.DESTINATION)).toList());
		assertEquals(Operation.SET.ordinal(), calls.get(2).get(1));
		assertEquals("select * from users", calls.get(3).get(2));
		assertEquals(42L, calls.get(3).get(3));

		InstrumentManager.finishInstrumentation();
		assertNull(requests.next(1), "a finish without a start records nothing");
	}

	@Test
	void sqlCallMeasuresItsWorkAndStreamsAKeptQuery() throws Exception {
		// With a budget of 1000 and STREAM_QUERY set, the kept query is also sent on its own to
		// the QUERY client, carrying its call number 1.
		configure("METRIC_DATA_SIZE", 1000, "MAX_METRIC_DATA_SIZE", 5000, "STREAM_QUERY", 1);
		SQLHandler.initialize();
		RecordingClient queries = RecordingClient.setFor(MetricHolder.MetricHolderType.QUERY);
		long[] socketCounts = { 100, 40 };
		SQLCall call = SQLCall.newInstance(new MeteredSocket() {
			public long getBytesRead() {
				return socketCounts[0];
			}

			public long getBytesWritten() {
				return socketCounts[1];
			}
		}, "select 1", "db:3306", 7L);
		call.start();
		// Byte counts are differences between start and complete: 350 - 100 = 250 read and 60 - 40
		// = 20 written.
		socketCounts[0] = 350;
		socketCounts[1] = 60;
		byte[] work = new byte[100000];
		call.setNoOfRowsIterated(3);
		Thread.sleep(20);
		call.complete();

		assertEquals(250, call.getBytesRead());
		assertEquals(20, call.getBytesWritten());
		assertTrue(call.getMemoryAllocated() >= work.length);
		assertTrue(call.getDuration() >= 20);
		assertEquals("select 1", call.getQuery());
		// The request's data size grows by 8, the length of "select 1", once the query is kept.
		assertEquals(8, InstrumentManager.getCurrentRequest().currentDataSize);
		SQLObject streamed = (SQLObject) queries.next(5);
		assertEquals("select 1", streamed.getQuery());
		assertEquals(1, streamed.getCallNo());
	}

	/**
	 * The first assertion shows that a dropped query still adds 1, the length of "-". With a
	 * budget of 10 and a maximum of 30, "select 12" (9 chars) brings the size to 10 and fits.
	 * Later queries go over 10 and are kept only when a send criterion holds, here more than 5
	 * rows, and not once the size would pass 30.
	 */
	@Test
	void queryBudgetKeepsReplacesAndHolds() throws Exception {
		Request req = InstrumentManager.getCurrentRequest();
		assertEquals("-", queryAfterRun(SQLCall.newInstance(null, "select 1", "db", 1L)), "no budget configured");
		assertEquals(1, req.currentDataSize);

		configure("METRIC_DATA_SIZE", 10, "MAX_METRIC_DATA_SIZE", 30, "NO_OF_ROWS_ITERATED", 5);
		assertEquals("select 12", queryAfterRun(SQLCall.newInstance(null, "select 12", "db", 1L)), "within the budget");
		SQLCall manyRows = SQLCall.newInstance(null, "select 123", "db", 1L);
		manyRows.setNoOfRowsIterated(6);
		assertEquals("-", queryAfterRun(SQLCall.newInstance(null, "select 123", "db", 1L)), "over the budget, no criteria met");
		assertEquals("select 123", queryAfterRun(manyRows), "over the budget, criteria met");
		SQLCall overMax = SQLCall.newInstance(null, "select 1234", "db", 1L);
		overMax.setNoOfRowsIterated(6);
		assertEquals("-", queryAfterRun(overMax), "past the maximum");

		// Once queries are held, even a one-character query comes back as "-".
		InstrumentManager.holdInstrumentedQueries(true);
		assertEquals("-", queryAfterRun(SQLCall.newInstance(null, "s", "db", 1L)), "held");
	}

	/**
	 * 20 ms of sleep passes the 10 ms duration and 6 rows pass 5, while a call completed at once
	 * meets neither. A call completed with an exception also meets the criteria and carries the
	 * message and a trace that names this test method.
	 */
	@Test
	void sendCriteriaAreDurationRowsOrFailure() throws Exception {
		configure("SQL_CALL_DURATION", 10, "NO_OF_ROWS_ITERATED", 5);
		SQLCall quick = SQLCall.newInstance(null, "q", "db", 1L);
		queryAfterRun(quick);
		assertFalse(quick.checkSendCriteria());

		SQLCall slow = SQLCall.newInstance(null, "q", "db", 1L);
		slow.start();
		Thread.sleep(20);
		slow.complete();
		assertTrue(slow.checkSendCriteria());

		SQLCall rows = SQLCall.newInstance(null, "q", "db", 1L);
		rows.setNoOfRowsIterated(6);
		assertTrue(rows.checkSendCriteria());

		SQLCall failed = SQLCall.newInstance(null, "q", "db", 1L);
		failed.start();
		failed.complete(new RuntimeException("broken pipe"));
		assertTrue(failed.checkSendCriteria());
		assertEquals("broken pipe", failed.asMap().get(Call.CallMarshallerUtil.ERR_MSG));
		assertTrue(failed.asMap().get(Call.CallMarshallerUtil.EXCEPTION_TRACE).toString().contains("sendCriteriaAreDurationRowsOrFailure"));
	}

	/**
	 * A second complete leaves the duration, and the request's data size of 8 for "select 1", as
	 * the first complete set them.
	 */
	@Test
	void callCompletedTwiceCountsOnce() throws Exception {
		configure("METRIC_DATA_SIZE", 100, "MAX_METRIC_DATA_SIZE", 200);
		SQLCall call = SQLCall.newInstance(null, "select 1", "db", 1L);
		queryAfterRun(call);
		long duration = call.getDuration();
		Thread.sleep(5);
		call.complete();
		assertEquals(duration, call.getDuration());
		assertEquals(8, InstrumentManager.getCurrentRequest().currentDataSize);
	}

	/**
	 * Only the connection held open for 20 ms, past the 15 ms threshold, is added to the request's
	 * calls.
	 */
	@Test
	void connectionCallJoinsOnlyFromItsThreshold() throws Exception {
		configure("CONNECTION_CALL_DURATION", 15);
		ConnectionCall quick = ConnectionCall.newInstance("db");
		quick.start();
		quick.complete();
		ConnectionCall slow = ConnectionCall.newInstance("db");
		slow.start();
		Thread.sleep(20);
		slow.complete();
		List<?> calls = (List<?>) InstrumentManager.getCurrentRequest().asMap().get(Request.RequestMarshallerUtil.CALLS);
		assertEquals(Arrays.asList(slow.asMap()), calls);
	}

	@Test
	void requestIsSentWhenFailedOrLongEnough() throws Exception {
		// Under a 60 s duration threshold a quick, successful request is not sent, but marking it
		// failed makes it sent.
		configure("REQUEST_DURATION", 60000);
		InstrumentManager.finishInstrumentation();
		assertNull(requests.next(1));
		InstrumentManager.startInstrumentation();
		InstrumentManager.getCurrentRequest().setISFailed(1);
		InstrumentManager.finishInstrumentation();
		assertNotNull(requests.next(5));
	}

	@Test
	void configurationReadsTheFileAndDefaults() throws Exception {
		configure("SQL_CALL_DURATION", 250);
		// A listed constant reads back as its number, while unlisted ones come back as 0 or null
		// depending on the constant.
		assertEquals(250, Configuration.getFromConstantMap(Configuration.Constants.SQL_CALL_DURATION));
		assertEquals(0, Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE));
		assertNull(Configuration.getFromConstantMap(Configuration.Constants.CONNECTION_CALL_DURATION));
	}

	/**
	 * Each call type, SQLObject, IOAnalytics and ParamVO must survive conversion to a map and
	 * back: loadValues on a fresh instance, or getObject, rebuilds an object whose map equals the
	 * original.
	 */
	@Test
	void mapFormsRoundTrip() throws Exception {
		SQLCall sql = SQLCall.newInstance(null, "select 1", "db", 3L);
		sql.setNoOfRowsIterated(4);
		sql.start();
		sql.complete(new IllegalStateException("lost"));
		RedisCall redis = RedisCall.getInstance(Operation.GET);
		redis.setClusterIp("cache");
		CassandraCall cassandra = CassandraCall.newInstance("ring", "select 2", 5L);
		cassandra.setNoOfRowsIterated(6);
		Call[] calls = { sql, ConnectionCall.newInstance("db"), redis, cassandra };
		for (Call call : calls) {
			// Calls need a no-argument constructor, since the copy is made through reflection.
			Call loaded = call.getClass().getDeclaredConstructor().newInstance();
			loaded.loadValues(call.asMap());
			assertEquals(call.asMap(), loaded.asMap());
		}
		SQLObject query = new SQLObject(1000L, 1040L, "select 1", 9L, 2, "db");
		assertEquals(query.asMap(), SQLObject.getObject(query.asMap()).asMap());
		IOAnalytics io = new IOAnalytics("10.1.1.1:80");
		io.getRx().set(12);
		assertEquals(IOAnalytics.asMap(io), IOAnalytics.asMap(IOAnalytics.getObject(IOAnalytics.asMap(io))));
		ParamVO paramVO = new ParamVO("m", "p", "e", "c", 60000, 7);
		assertEquals(TSHandler.asMap(paramVO), TSHandler.asMap(TSHandler.getObject(TSHandler.asMap(paramVO))));
	}
}
