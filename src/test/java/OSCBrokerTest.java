import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the real broker as main joins it, with the gateway stand-in on free ports
 * (pom.xml hands the JVM stubs/standin.args). The broker is stopped once, last:
 * OSCWorker.shutdown_lock is static.
 */
public class OSCBrokerTest {

	/**
	 * Passed to the broker and later to OSCBroker.stop; sent from a non-loopback address it must
	 * only be logged as an error.
	 */
	static final String PASSWORD = "test-stop";
	static int brokerPort, gatewayPort, vaultPort;
	static Path log;
	static Thread broker;

	@BeforeClass
	public static void start() throws Exception
	{
		gatewayPort = freePort();
		vaultPort = freePort();
		brokerPort = freePort();
		GatewayStandIn.main(new String[] {"" + gatewayPort, "" + vaultPort});
		log = Files.createTempFile("OSCBroker", ".log");
		// run must block until stop, because the class teardown joins this thread and asserts it
		// has ended.
		broker = new Thread(new OSCBroker(log.toString(), brokerPort, 10, PASSWORD)::run);
		broker.start();
	}

	@Before
	public void pointAtStandIn()
	{
		MiniTC.timeout = 10*1000;
		MiniTC.readtimeout = 30*1000;
		System.setProperty("tclink.port", "" + gatewayPort);
		System.setProperty("vault.port", "" + vaultPort);
	}

	static int freePort() throws IOException
	{
		// Port 0 lets the system pick a free port, which is read and then released so the caller
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Lines are joined with CRLF plus a trailing CRLF; the socket is returned unread and open, and
	 * the caller closes it. The 20 s read timeout makes a silent broker fail the test instead of
	 * hanging it.
	 */
	static Socket send(String... lines) throws IOException
	{
		Socket s = new Socket("localhost", brokerPort);
		s.setSoTimeout(20*1000);
		s.getOutputStream().write((String.join("\r\n", lines) + "\r\n").getBytes());
		return s;
	}

	/** Sends the lines on a new connection and reads the answer up to its first END. */
	static List<String> request(String... lines) throws IOException
	{
		List<String> answer = new ArrayList<>();
		try (Socket s = send(lines)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			// If the broker closes before END, the loop still adds the final null, so the answer
			// then ends with null.
			do {
				answer.add(line = in.readLine());
			} while (line != null && !line.equals("END"));
		}
		return answer;
	}

	static void awaitLog(String text) throws Exception
	{
		// Polls the log every 100 ms and fails once 10 s pass without the text.
		for (long end = System.currentTimeMillis() + 10*1000; !Files.readString(log).contains(text); Thread.sleep(100))
			assertTrue("log lacks " + text, System.currentTimeMillis() < end);
	}

	@Test
	public void startLogsAndRefusesBadArguments() throws Exception
	{
		assertTrue(Files.readString(log).contains("]: Broker starting\n"));
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			OSCBroker.main(new String[] {"-p"});
			OSCBroker.main(new String[] {"-p", "x"});
			OSCBroker.main(new String[] {"-l", log.toString(), "-p", "" + brokerPort});
		} finally {
			System.setErr(err);
		}
		// The three calls fail in order: a flag with no value, a non-numeric port, and the port
		// the running broker already holds, which gives a BindException.
		assertTrue(out.toString().startsWith("Flag given, but no argument provided.\nBad port number given.\n"
				+ "Unable to start because of: \njava.net.BindException"));
	}

	@Test
	public void versionPrintsBothVersions() throws Exception
	{
		// Runs in a child JVM on the same classpath, with stderr merged, so the output must be
		// exactly the two version lines and the exit code 0.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "OSCBroker", "-v").redirectErrorStream(true).start();
		assertEquals(OSCBroker.getVersion() + "\n" + MiniTC.getVersion() + "\n", new String(p.getInputStream().readAllBytes()));
		assertEquals(0, p.waitFor());
	}

	@Test
	public void transactionIsRelayedToTheGateway() throws Exception
	{
		List<String> answer = request("OSCREQ", "1", "BEGIN", "action=sale", "amount=100", "END");
		assertEquals(List.of("OSCREQ", "1", "BEGIN"), answer.subList(0, 3));
		// Seven lines: OSCREQ, 1 and BEGIN, then status, transid and transtime, then END.
		assertEquals(7, answer.size());
		assertTrue(answer.contains("status=decline"));
		assertTrue(answer.stream().anyMatch(line -> line.matches("transid=\\d+")));
		assertTrue(answer.stream().anyMatch(line -> line.matches("transtime=\\d+")));
	}

	@Test
	public void unreachableOrSilentGatewayGivesAnError() throws Exception
	{
		MiniTC.timeout = 500;
		System.setProperty("tclink.port", "" + freePort());
		// The freed port has no listener, so connecting fails within the 500 ms timeout.
		assertTrue(request("OSCREQ", "2", "BEGIN", "action=sale", "END").containsAll(List.of("status=error", "error=cantconnect")));
		try (ServerSocket silent = new ServerSocket(0)) {
			MiniTC.readtimeout = 500;
			System.setProperty("tclink.port", "" + silent.getLocalPort());
			// A plain ServerSocket accepts the TCP connection but never answers the TLS handshake,
			// so the read times out after 500 ms.
			assertTrue(request("OSCREQ", "3", "BEGIN", "action=sale", "END").containsAll(List.of("status=error", "error=linkfailure")));
		}
	}

	@Test
	public void queryIsRelayedToTheQueryEngine() throws Exception
	{
		assertEquals(List.of("OSCREQ", "4", "BEGIN", "query=transaction", "custid=1234", "END"),
				request("OSCREQ", "4", "QRYBEGIN", "query=transaction&custid=1234", "END"));
	}

	@Test
	public void unreachableQueryEngineGivesCantconnect() throws Exception
	{
		System.setProperty("vault.port", "" + freePort());
		assertEquals(List.of("OSCREQ", "5", "BEGIN", "status=error", "error=cantconnect", "END"),
				request("OSCREQ", "5", "QRYBEGIN", "query=transaction", "END"));

		// the query engine fails after the client has gone: the unwritable error must not loop
		List<Throwable> died = Collections.synchronizedList(new ArrayList<>());
		// Catches exceptions escaping any thread, broker workers included; none may occur.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
		try (ServerSocket vault = new ServerSocket(0)) {
			System.setProperty("vault.port", "" + vault.getLocalPort());
			Socket client = send("OSCREQ", "6", "QRYBEGIN", "query=transaction", "END");
			// The held connection never speaks TLS, so the query stays pending until it is closed.
			Socket held = vault.accept();
			client.shutdownOutput();
			// Read returns -1 once the broker has closed its side toward the client.
			assertEquals(-1, client.getInputStream().read());
			client.close();
			held.close();
			// Gives the worker time to hit the query failure and write to the closed client.
			Thread.sleep(2000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals(List.of(), died);
	}

	@Test
	public void resetConnectionEndsItsWorker() throws Exception
	{
		Socket s = send("OSCREQ");
		String reset = "{" + s.getLocalPort() + "} db=10 ]: ERROR: Socket closed or resetted prematurely";
		// Linger 0 makes close send a reset instead of a normal close.
		s.setSoLinger(true, 0);
		s.close();
		awaitLog(reset);
		Thread.sleep(1000);
		// With limit -1, exactly two parts mean the reset was logged once, not repeatedly.
		assertEquals(2, Files.readString(log).split(Pattern.quote(reset), -1).length);
	}

	@Test
	public void unexpectedLinesAreLoggedAndTheConnectionGoesOn() throws Exception
	{
		// hello comes before any OSCREQ, BOGUS is an unknown command and NOTEND stands where END
		// belongs; only request 8 gets an answer.
		assertEquals(List.of("OSCREQ", "8", "BEGIN", "c=d", "END"), request("hello", "OSCREQ", "6", "BOGUS",
				"OSCREQ", "7", "QRYBEGIN", "a=b", "NOTEND", "OSCREQ", "8", "QRYBEGIN", "c=d", "END"));
		awaitLog("]: ERROR: hello\n");
		awaitLog("]: ERROR: BOGUS\n");
		awaitLog("]: ERROR: NOTEND\n");
	}

	@Test
	public void statusLogsPendingAndActiveCounts() throws Exception
	{
		// The connection stays open while the log is checked, and no other request is in flight,
		// so both counts are 0.
		try (Socket s = send("OSCREQ", "9", "STATUS")) {
			awaitLog("]: Number of pending transactions.0\n");
			awaitLog("]: Number of active transactions.0\n");
		}
	}

	@AfterClass
	public static void stopEndsTheBroker() throws Exception
	{
		// only a connection to a loopback address may stop the broker
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(n.getInetAddresses()))
				if (a instanceof Inet4Address && !a.isLoopbackAddress())
					try (Socket s = new Socket(a, brokerPort)) {
						// Each non-loopback IPv4 address gets the password, which must be logged
						// as an error and leave the broker running.
						s.getOutputStream().write((PASSWORD + "\r\n").getBytes());
						awaitLog("{" + s.getLocalPort() + "} ]: ERROR: " + PASSWORD + "\n");
						assertFalse(OSCWorker.isShutdown());
					}
		OSCBroker.stop(PASSWORD, brokerPort);
		broker.join(10*1000);
		assertFalse(broker.isAlive());
		String text = Files.readString(log);
		assertTrue(text.contains("]: Broker shutting down\n"));
		assertTrue(text.endsWith("]: Broker shutdown completed.\n"));
	}
}
