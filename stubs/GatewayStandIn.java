/*
 * A plain stand-in for the payment gateway and its query engine ("vault"), for runs
 * and tests here: java @stubs/standin.args -cp target/classes GatewayStandIn <port> [<query port>]
 * Transactions come over TLS on the first port (see stubs/com/trustcommerce/TCLink.java);
 * queries come as HTTPS GETs of /query/?<query string> on the second. Both use the
 * keystore that javax.net.ssl.keyStore names (stubs/localhost.p12, made with keytool).
 * It never approves a payment: a billing stand-in answers unpaid.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GatewayStandIn {

	private static final AtomicInteger transactions = new AtomicInteger();

	public static void main(String args[]) throws Exception
	{
		ServerSocket gateway = SSLServerSocketFactory.getDefault().createServerSocket(Integer.parseInt(args[0]));
		new Thread(() -> {
			try {
				while (true) {
					Socket client = gateway.accept();
					new Thread(() -> answer(client)).start();
				}
			} catch (Exception e) {
				System.err.println(e.toString());
			}
		}).start();
		if (args.length > 1) {
			HttpsServer vault = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[1])), 0);
			vault.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			// One name=value line a parameter of the query string, in the order given.
			vault.createContext("/query/", exchange -> {
				String query = exchange.getRequestURI().getRawQuery();
				byte body[] = (query == null ? "" : query.replace('&', '\n') + "\n").getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			vault.start();
		}
	}

	/**
	 * Reads a request's name=value lines up to an empty line and answers a declined
	 * transaction with its transid, or baddata when the request has no action.
	 */
	static void answer(Socket client)
	{
		try (Socket s = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			boolean action = false;
			for (String line; (line = in.readLine()) != null && !line.isEmpty();)
				action |= line.startsWith("action=");
			String reply = action ? "transid=" + transactions.incrementAndGet() + "\nstatus=decline\n"
					: "status=baddata\nerror=missingfields\noffenders=action\n";
			s.getOutputStream().write(reply.getBytes());
		} catch (Exception e) {
			// MiniTC's probes connect and close without a TLS handshake.
		}
	}
}
