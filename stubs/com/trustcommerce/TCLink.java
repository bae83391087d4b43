/*
 * A replacement for the payment gateway vendor's TCLink client library, which no
 * registry serves, written from MiniTC's calls alone for builds and runs here.
 * It talks to the gateway (here stubs/GatewayStandIn) over TLS: the request goes
 * as name=value lines ended by an empty line, the answer comes back as
 * name=value lines until the gateway closes the connection.
 */
package com.trustcommerce;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class TCLink {

	private final int readTimeout;
	private Socket socket;

	public TCLink(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	/**
	 * Opens a TLS connection to the gateway at address, on the port of the setting tclink.port.
	 */
	public Map Submit_Connect(Map params, InetAddress address)
	{
		try {
			socket = SSLSocketFactory.getDefault().createSocket(address, Integer.getInteger("tclink.port", 443));
			socket.setSoTimeout(readTimeout);
			return Map.of("status", "connected");
		} catch (Exception e) {
			return Map.of("status", "error");
		}
	}

	/**
	 * Sends params and answers the gateway's name=value lines, or status=error when the link fails or times out.
	 */
	public Map Submit_Send(Map params)
	{
		Map<String, String> answer = new HashMap<>();
		try (Socket s = socket) {
			StringBuilder request = new StringBuilder();
			for (Object o : params.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				request.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
			s.getOutputStream().write(request.append('\n').toString().getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			for (String line; (line = in.readLine()) != null;) {
				String pair[] = line.split("=", 2);
				if (pair.length == 2)
					answer.put(pair[0], pair[1]);
			}
		} catch (Exception e) {
			return Map.of("status", "error");
		}
		return answer;
	}
}
