/*
 * Tests a bytecode agent by loading a BCI XML config, rewriting the nested Sample and Job classes
 * with ByteCodeTransfomer and defining the results in a child class loader. Each test invokes the
 * rewritten copies by reflection inside a request opened by InstrumentManager and checks the call
 * maps recorded under that request. Config loading must come before transformation, because
 * transform decides what to rewrite from the config already loaded. Other tests check that
 * unmatched configs return bytes unchanged, and that premain registers the transformer only when
 * the enabled flag is set.
 */
package com.zoho.instrument.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.IOAnalytics;
import com.zoho.instrument.InstrumentInitiator;
import com.zoho.instrument.InstrumentManager;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AgentTest {

	/**
	 * query returns the SQL length, so "select 1" gives 8. The input "fail" throws, which lets a
	 * test see how a failed call is recorded.
	 */
	public static class Sample {
		public int query(String sql) {
			if (sql.equals("fail")) {
				throw new IllegalStateException("bad query");
			}
			return sql.length();
		}

		public String name() {
			return "original";
		}
	}

	public static class Job {
		public void open() {
		}

		public boolean work() {
			// These 10 bytes are expected to appear as rx on the call opened by open.
			IOAnalytics.addRX(InetAddress.getLoopbackAddress(), 10, 1);
			return true;
		}

		public void close() {
		}
	}

	public static class Plain {
		public void run() {
		}
	}

	/**
	 * Rewritten copies from the child loader; they are different classes from the nested ones, so
	 * tests must reach them by reflection.
	 */
	private static Class<?> sample;
	private static Class<?> job;
	private Object instance;
	private Object jobInstance;

	static String writeBci(String classes) throws Exception {
		File file = File.createTempFile("bci", ".xml");
		// Wraps the class elements in the instrument root element the parser reads.
		Files.writeString(file.toPath(), "<instrument>" + classes + "</instrument>");
		return file.getPath();
	}

	static void loadBci(String classes) throws Exception {
		new BCIXmlParser().loadFromFile(writeBci(classes));
	}

	static byte[] bytesOf(Class<?> clazz) throws Exception {
		// The resource name is the binary name after the package, such as AgentTest$Sample.class,
		// looked up next to the class.
		return clazz.getResourceAsStream(clazz.getName().substring(clazz.getPackageName().length() + 1) + ".class").readAllBytes();
	}

	static byte[] transform(Class<?> clazz) throws Exception {
		// The class name is turned into slash form and both null arguments fill the
		// ClassFileTransformer.transform parameters for a class being redefined and its protection
		// domain.
		return new ByteCodeTransfomer().transform(AgentTest.class.getClassLoader(), clazz.getName().replace('.', '/'), null, null, bytesOf(clazz));
	}

	@BeforeAll
	static void rewriteSample() throws Exception {
		loadBci("<class name='com/zoho/instrument/agent/AgentTest$Sample' call='com.zoho.instrument.cassandra.CassandraCall'>"
				+ "<method name='query' operation='instrument_method' params='java.lang.String' setters=\"setQuery($1);setClusterIp('ring:9042')\"/>"
				+ "<method name='name' operation='inject_code' code=\"return 'injected';\"/></class>"
				+ "<class name='com/zoho/instrument/agent/AgentTest$Job' call='com.zoho.instrument.sql.ConnectionCall'>"
				+ "<method name='open' operation='start' setters=\"setClusterIP('db:5432')\"/>"
				+ "<method name='work' operation='continue'/><method name='close' operation='complete'/></class>");
		// defineClass takes the transformed bytes directly, so the parent loader's unmodified
		// class is never used for these names.
		var loader = new ClassLoader(AgentTest.class.getClassLoader()) {
			Class<?> define(Class<?> clazz) throws Exception {
				byte[] bytes = transform(clazz);
				return defineClass(clazz.getName(), bytes, 0, bytes.length);
			}
		};
		sample = loader.define(Sample.class);
		job = loader.define(Job.class);
	}

	@BeforeEach
	void startRequest() throws Exception {
		// Fresh instances each test keep the Job's call reference from carrying over.
		instance = sample.getDeclaredConstructor().newInstance();
		jobInstance = job.getDeclaredConstructor().newInstance();
		// Calls are collected under the request started here, and finishRequest closes it after
		// each test.
		InstrumentManager.startInstrumentation();
	}

	@AfterEach
	void finishRequest() {
		InstrumentManager.finishInstrumentation();
	}

	private Object run(String method, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		// Every argument is typed as String; with no arguments this finds the no-argument method,
		// such as name.
		java.util.Arrays.fill(types, String.class);
		return sample.getMethod(method, types).invoke(instance, args);
	}

	private Object runJob(String method) throws Exception {
		return job.getMethod(method).invoke(jobInstance);
	}

	private static List<Map<Object, Object>> calls() {
		// Key 16 of the request map holds the list of recorded call maps.
		return (List<Map<Object, Object>>) InstrumentManager.getCurrentRequest().asMap().get(16);
	}

	@Test
	void instrumentMethodRecordsACallAndMarksAFailure() throws Exception {
		assertEquals(8, run("query", "select 1"));
		// Reflection wraps the thrown exception, so the original is its cause.
		InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> run("query", "fail"));
		assertTrue(thrown.getCause() instanceof IllegalStateException);

		List<Map<Object, Object>> calls = calls();
		assertEquals(2, calls.size());
		// Key 2 holds the query passed in by setQuery($1).
		assertEquals("select 1", calls.get(0).get(2));
		assertEquals("ring:9042", calls.get(0).get("destination"));
		assertEquals(0, calls.get(0).get("failed"));
		assertEquals("fail", calls.get(1).get(2));
		assertEquals(1, calls.get(1).get("failed"));
		assertEquals("bad query", calls.get(1).get("errMsg"));
	}

	@Test
	void startContinueCompleteShareOneCall() throws Exception {
		runJob("open");
		assertEquals(true, runJob("work"));
		// Between start and complete, nothing is in the request's list yet.
		assertTrue(calls().isEmpty(), "a connection call joins when completed");
		runJob("close");
		List<Map<Object, Object>> calls = calls();
		assertEquals(1, calls.size());
		assertEquals("db:5432", calls.get(0).get("destination"));
		assertEquals(10L, calls.get(0).get("rx"));
		// The joined call is the same one kept for this instance by CallReferenceHandler.
		assertEquals(CallReferenceHandler.getRef(jobInstance).asMap(), calls.get(0));
	}

	@Test
	void injectCodeReplacesTheBody() throws Exception {
		assertEquals("injected", run("name"));
		// Replacing the body records no call.
		assertTrue(calls().isEmpty());
	}

	@Test
	void wrongNamesLeaveTheClassUnchanged() throws Exception {
		byte[] original = bytesOf(Plain.class);
		assertArrayEquals(original, transform(Plain.class), "class not named");
		loadBci("<class name='com/zoho/instrument/agent/AgentTest$Plain' call='com.zoho.instrument.cassandra.CassandraCall'>"
				+ "<method name='missing' operation='instrument_method'/></class>");
		assertArrayEquals(original, transform(Plain.class), "method not there");
		loadBci("<class name='com/zoho/instrument/agent/AgentTest$Plain' call='com.zoho.instrument.cassandra.CassandraCall'>"
				+ "<method name='run' operation='inject_code'/></class>");
		// An inject_code method without code also leaves the bytes as they were.
		assertArrayEquals(original, transform(Plain.class), "no code to inject");
	}

	@Test
	void premainRegistersTheTransformerOnlyWhenEnabled() throws Exception {
		List<Object> transformers = new ArrayList<Object>();
		Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Instrumentation.class },
				(proxy, method, args) -> method.getName().equals("addTransformer") ? transformers.add(args[0]) : null);
		String bci = writeBci("<class name='premain/Target' call='x'/>");
		InstrumentInitiator.instrumentEnabled = false;
		InstrumentAgent.premain(bci, inst);
		assertTrue(transformers.isEmpty());
		// When disabled, premain loads no config either.
		assertFalse(BCIXmlParser.isClassToBeInstrumented("premain/Target"));

		// The flag stays true after this test.
		InstrumentInitiator.instrumentEnabled = true;
		InstrumentAgent.premain(bci, inst);
		assertTrue(transformers.get(0) instanceof ByteCodeTransfomer);
		assertTrue(BCIXmlParser.isClassToBeInstrumented("premain/Target"));
	}
}
