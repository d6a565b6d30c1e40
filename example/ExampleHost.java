/*
 * Example host application: it does the host's part for the agent and no more. It starts sending,
 * then for the given seconds runs a request a second that calls its own methods rewritten by
 * example/bci.xml, makes Redis, Cassandra and connection calls, a socket round trip to its own echo
 * socket, a time series value and a feature hit. The first request holds its queries.
 *
 * Arguments: <seconds> [<server host:port> <app port>]; with the last two it sends over TCP,
 * otherwise over UDP as conf/instrument.properties says. The README gives the whole command.
 */

import com.zoho.instrument.InstrumentInitiator;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.TimeSeries;
import com.zoho.instrument.cassandra.CassandraCall;
import com.zoho.instrument.ma.TrackerData;
import com.zoho.instrument.ma.TrackerDataStore;
import com.zoho.instrument.redis.RedisCall;
import com.zoho.instrument.sql.ConnectionCall;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ExampleHost {

	enum RedisOperation {
		GET, SET
	}

	private final int echoPort;

	ExampleHost(int echoPort) {
		this.echoPort = echoPort;
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 2) {
			InstrumentInitiator.initiateTCPClient(args[1], args[2]);
		} else {
			InstrumentInitiator.initiate();
		}
		TrackerDataStore.initialize();
		ExampleHost host = new ExampleHost(startEcho());
		long end = System.currentTimeMillis() + Long.parseLong(args[0]) * 1000;
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			InstrumentManager.startInstrumentation();
			InstrumentManager.holdInstrumentedQueries(i == 0);
			host.query("select * from orders where id = " + i);
			host.query("select count(*) from orders");
			Job job = new Job();
			job.open();
			job.work();
			job.close();
			host.injected();
			RedisCall redis = RedisCall.getInstance(RedisOperation.GET);
			redis.setClusterIp("127.0.0.1:6379");
			redis.start();
			redis.complete();
			CassandraCall cassandra = CassandraCall.newInstance("127.0.0.1:9042", "select * from users", 7L);
			cassandra.start();
			cassandra.complete();
			ConnectionCall connection = ConnectionCall.newInstance("127.0.0.1:5432");
			connection.start();
			connection.complete();
			TimeSeries.sum(new ParamVO("Example", "requests", "host", "count", System.currentTimeMillis(), 1));
			TrackerDataStore.addTrackerData(new TrackerData("example-feature"));
			InstrumentManager.finishInstrumentation();
			Thread.sleep(1000);
		}
		// lets the senders empty their queues
		Thread.sleep(3000);
		System.exit(0);
	}

	/**
	 * Rewritten as an SQLCall (instrument_method): a round trip to the echo socket stands for the
	 * database.
	 */
	public void query(String sql) throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), echoPort)) {
			socket.getOutputStream().write(sql.getBytes("UTF-8"));
			socket.shutdownOutput();
			socket.getInputStream().readAllBytes();
		}
	}

	/**
	 * Its body is replaced by the code that example/bci.xml gives (inject_code).
	 */
	public void injected() {
		System.out.println("not rewritten");
	}

	/**
	 * One call across three methods: open starts it, work continues it, close completes it.
	 */
	static class Job {
		public void open() {
		}

		public void work() throws InterruptedException {
			Thread.sleep(5);
		}

		public void close() {
		}
	}

	private static int startEcho() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread echo = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					socket.getOutputStream().write(in.readAllBytes());
				} catch (Exception exc) {
					System.out.println("echo failed: " + exc);
				}
			}
		}, "echo");
		echo.setDaemon(true);
		echo.start();
		return server.getLocalPort();
	}
}
