/*
 * Sends a request of key=value lines to a gateway through a TCLink object, using only gateway
 * addresses that have already been shown to be reachable. The static blocks resolve the address
 * list once, when the class loads, and set the connect-wait and read timeouts. Each new instance
 * starts one probe thread per address, and a probe marks its lock finished after a plain TCP
 * connect succeeds. submit parses the input into a map and picks an untried, probed address. It
 * connects under a class-wide lock, sends the request, and returns either the response entries as
 * key=value strings or a fixed BEGIN/END error block.
 */
import com.trustcommerce.TCLink;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MiniTC {

	PipeLogger log;
	static Object submitLock = new Object();
	static InetAddress addresses[];
	/**
	 * Resolves the gateway host to the addresses we connect with.
	 */
	static {
		try {
			addresses = InetAddress.getAllByName(System.getProperty("tclink.host", "pgw1.trustcommerce.com"));
		} catch (Exception ex) {	
			
		}
		// Resolution exceptions are swallowed, so an unknown host or an empty result falls through
		// to the fixed list; a failure there ends the process.
		if(addresses == null || addresses.length < 1)
		{
			// Fall back to fixed gateway addresses; exit if even those fail.
			try {
				addresses = new InetAddress[4];
				addresses[0] = InetAddress.getByName("207.38.46.31");
				addresses[1] = InetAddress.getByName("207.38.46.32");
				addresses[2] = InetAddress.getByName("208.42.227.136");
				addresses[3] = InetAddress.getByName("208.42.227.137");
			} catch (Exception ex) {
				System.err.println(ex.toString());
				System.exit(1);
			}
		}
	}

	static SSLContext context;
	static SSLSocketFactory factory;

	public static int timeout;
	public static int readtimeout;

	static
	{
		// Both values are in milliseconds: 10 s to find a probed address and 30 s of read timeout
		// for the link. main can overwrite either one before any submit.
		timeout = 10*1000;
		readtimeout = 30*1000;
	}
	/**
	 * The version of the API
	 * 
	 * FORMAT: $apiname $version_code
	 */
	public static String getVersion() {
		return "Mini Implementation Of TCLink 4.0.4";
	}

	InetAddress list[];
	MiniTCLauncher tcs[];
	/**
	 * Indexed like list and tcs. An entry set to true is never reset, so once every address on an
	 * instance has been attempted, the selection loop can only exit through the timeout.
	 */
	boolean tried[];
	Random random = new Random();

	/**
	 * Starts a probe thread for each gateway address.
	 */
	public MiniTC()
	{
		list = addresses;
		tcs = new MiniTCLauncher[list.length];
		tried = new boolean[list.length];
		for(int i = 0; i < tcs.length; i++)
		{
			tcs[i] = new MiniTCLauncher(list[i]);
			new Thread(tcs[i], "MiniTC").start();
			tried[i] = false;
		}
	}

	public ArrayList submit(PipeLogger log, String input)
	{
		this.log = log;
		TCLink link = new TCLink(readtimeout);
		Map map = new HashMap();
		String parsed[], pieces[];
		boolean connectfailed = false, linkfailure = false;
		if(input.length() != 0)
		{
			// Read input into map.
			parsed = input.split("\r?\n|\r"); 
			for(String str: parsed)
			{
				// Lines without '=' are skipped, and only the first '=' splits, so "amount=1=2"
				// maps amount to "1=2". A repeated key keeps its last value.
				pieces = str.split("=", 2);
				if(pieces.length < 2)
					continue;
				map.put(pieces[0],pieces[1]);
			}
		}
		ArrayList al = null;
		Map m = null;

		// Go for first connect.
		int i;
		// The loop walks forward cyclically from a random start; with 4 addresses and a start of 3
		// it checks 3, 0, 1, 2, 3 and so on. It spins until it finds an untried address whose
		// probe has finished, or until timeout ms have passed.
		i = random.nextInt(tried.length);
		long time = System.currentTimeMillis();
		while(tried[i] || !tcs[i].isFinished())
		{
			i++;
			i%=tried.length;
			if((System.currentTimeMillis()-time) > timeout)
				return sendConnectError();
		}
		tried[i] = true;
		this.log.pipelog("OSCBROKER Attempting to connect: " + tcs[i].getIP(), 10);
		// submitLock is static, so connects from every instance run one at a time, while the send
		// below runs outside the lock.
		synchronized(submitLock)
		{
			m = link.Submit_Connect(map, tcs[i].getIPAddress());
		}
		if(m.get("status").equals("error"))
		{
			this.log.pipelog("ERROR: OSCBROKER Took too long to send data on first send.", 10);
			connectfailed = true;
		}
		else
		{
			this.log.pipelog("OSCBROKER First part send successful.", 10);
			m = link.Submit_Send(map);
		}
		if(!connectfailed)
		{
			// Check the result of the send.
			if("error".equals(m.get("status")))
			{
				linkfailure = true;
				this.log.pipelog("OSCBROKER May not have ended transaction correctly or got data back from processor node.", 10);
			}
		}

		// A connect error yields the cantconnect block and a send error yields the linkfailure
		// block, so callers always get BEGIN/status/END framing.
		if(connectfailed)
		{
			return sendConnectError();
		}
		if(linkfailure)
		{
			return sendLinkFailure();
		}
		this.log.pipelog("OSCBROKER Successful transaction.", 10);
		al = new ArrayList();
		for(Map.Entry e : (Set<Map.Entry>)m.entrySet())
			al.add(e.getKey() + "=" + e.getValue());
		return al;


	}

	private ArrayList sendLinkFailure() {
		ArrayList al = new ArrayList();
		al.add("BEGIN");
		al.add("status=error");
		al.add("error=linkfailure");
		al.add("errortype=Did not get a response for request from server.");
		al.add("END");
		return al;
	}

	private ArrayList sendConnectError() {
		ArrayList al = new ArrayList();
		al.add("BEGIN");
		al.add("status=error");
		al.add("error=cantconnect");
		al.add("END");
		return al;
	}

	public class MiniTCLauncher implements Runnable
	{
		String ip;
		InetAddress ipAddress;

		MiniTCLauncher(InetAddress ip)
		{
			this.ip = ip.getHostAddress();
			ipAddress = ip;
			completed = new OSCWorker_Lock();
		}

		public String getIP() { return ip; }
		public InetAddress getIPAddress() { return ipAddress; }
		private OSCWorker_Lock completed;
		@Override
		public final void run() {

			try {
				// The probe only opens and closes a TCP connection on tclink.port (default 443).
				// Any exception leaves completed false, so submit never picks that address.
				Socket s = new Socket(ip, Integer.getInteger("tclink.port", 443));
				s.setSoLinger(false, 0);
				s.getOutputStream();
				s.close();
				completed.setValue(true);
			} catch (Exception e) {}
		}

		
		public boolean isFinished()
		{
			return completed.getValue();
		}
	}
}
