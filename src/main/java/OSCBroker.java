import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The actual daemon that is in charge of controlling work.
 *
 * This object starts off with a daemon listening for one socket,
 * and then puts off the work in other threads, and what ever else.
 *
 * There can be several terms that we will have to note.
 *
 * Master Socket:
 *  The socket the main thread listens on.
 *  It takes very little time to run, where we just make a thread,
 *  assign the program to a worker, and loop back to listening again.
 *
 * Worker:
 *  This is a thread that takes care of work sent over the channel.
 *  When it is done, it's the parent's responsibility
 *  to close it and clean it up. (Aka take it out of the LinkedList)
 */
class OSCBroker {
	
	public static final char PW_CHAR_1 = 'z';
	
	public static final String DEFAULT_LOGFILE = "OSCBroker.log";
	
	public static final char PW_CHAR_2 = 'w';
	
	public static final int DEFAULT_PORT = 4888;
	
	public static final char PW_CHAR_3 = 'e';
	
	public static final char PW_CHAR_4 = 'r';
	
	public static final int DEFAULT_DEBUG = 0;
	
	public static final int BACKLOG = 10;
	
	/**
	 * The number appended to the default stop password.
	 */
	public static final int PW_NUMBER = 12345678;

	/**
	 * Accept timeout in milliseconds; how often the main loop
	 * gets to check on the workers.
	 */
	public static final int TIMEOUT = 1000;
	
	/**
	 * This is the logging mechanism used to make logs for
	 * the server.
	 */
	private FileOutputStream logger;
	/**
	 * The master socket that listens on the specified
	 * port for connections.
	 */
	private ServerSocket master;

	/**
	 * The debug level handed to each worker.
	 */
	private int debug_level;

	/**
	 * The stop_password to the server.
	 */
	private String stop_password;

	/**
	 * The list of all the log data for the current
	 * log that we're looking at.
	 */
	LinkedList logList = new LinkedList();

	/**
	 * The list of workers we have. The broker closes and removes
	 * the workers that are done.
	 */
	LinkedList workers = new LinkedList();
	
	private static final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

	/**
	 * The version of the API 
	 * 
	 * FORMAT: $apiname $version_code
	 */
	public static String getVersion()
	{
		return "OSCBroker" + " 4.0.4";
	}

	/**
	 * Creates a Daemon Object with it's necesssary parameters
	 */
	public OSCBroker(
			String logFile,
			int port,
			int debug_level,
			String stop_password
			) throws Exception
	{
		logger = new FileOutputStream(logFile, true);
		master = new ServerSocket(port, BACKLOG);
		master.setSoTimeout(TIMEOUT);
		this.debug_level = debug_level;
		this.stop_password = stop_password;

		simplelog("Broker starting");
	}

	private OSCBroker() {}

	/**
	 * Writes an error to standard error and to the log.
	 */
	private  final void error(String err)
	{
		System.err.println(err);
		log(err, err.length());
	}

	/**
	 * Writes data to the log file.
	 */
	private final void log(byte data[], int len)
	{
		if(len == 0) return;
		try {
			logger.write(data, 0, len);
			logger.write("\n".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.toString());
		}
	}
	private final void log(String input, int len)
	{
		log(input.getBytes(), len);
	}
	private final void log(String input)
	{
		log(input, input.length());
	}

	/**
	 * Log something the simple way.
	 */
	private final void simplelog(String input)
	{
		StringBuffer sbf = new StringBuffer(256);
		Date d = new Date();
		sbf.append("[ ");
		sbf.append(formatter.format(d));
		sbf.append(" ]: ");
		sbf.append(input);
		input = sbf.toString();
		log(input, input.length());
	}

	/**
	 * Tells the daemon to stop.
	 */
	public void stop()
	{
		synchronized(master)
		{
			if(master.isClosed()) return;
			try {
				master.close();
				simplelog("Broker shutting down");
			} catch(Exception e)
			{ 
			}
		}
	}

	/**
	 * Creates a new worker and assigns the client to it.
	 * This also adds the new worker to the workers list,
	 * and takes care of the errors associated (if any),
	 * with making the worker.
	 */
	public void newWorker(Socket client)
	{
		try {
			boolean sameServer = client.getLocalAddress().isLoopbackAddress();
			OSCWorker worker = new OSCWorker(client, debug_level, stop_password, sameServer);
			workers.add(worker);
			new Thread(worker).start();
		} catch (Exception e) {
			// Catch the error and log it.
			error(e.toString());
		}
	}

	/**
	 * Main loop of the daemon; runs until the shutdown has completed.
	 */
	public final void run()
	{
		boolean loop = true;
		OSCWorker it;
		OSCWorker.parentBroker = this;
		Socket client = null;
		String s;

		while(loop)
		{
			client = null;
			try
			{
				if(OSCWorker.isShutdown()) stop();

				synchronized(master)
				{
					client = master.accept(); //accept a connection
				}
			}
			catch (SocketTimeoutException e) { } // Gives a timeout to deal with some events.
			catch (SocketException e)
			{
				if(workers.isEmpty())
				{
					// Bail imediately.
					simplelog("Broker shutdown completed.");
					loop = false;
				}
			}
			catch (Exception e) { error(e.toString()); } // Generic exceptions
			if(client != null) newWorker(client);
			it = null;
			for(Iterator i = workers.iterator(); i.hasNext();)
			{
				it = ((OSCWorker)i.next());
				while((s = it.getString()) != null)
				{
					log(s); 
				}
				if(it.isResponseCompleted() && it.isThreadDone())
				{
					it.close();
					i.remove();
				}
			}
		}

		try {
			logger.close();
		} catch (Exception e) {
			System.err.println("Unable to close logger file.");
		}
		try {
			master.close();
		} catch (Exception e)
		{
			System.err.println("Unable to close daemon socket.");
		}
	}

	/**
	 * Stops a daemon thread by sending the stop_password
	 * to the specified port number.
	 */
	public static void stop(String password, int port)
	{
		try {
			Socket s = new Socket("127.0.0.1", port);
			OutputStream o = s.getOutputStream(); // Write out the stop_password
			o.write(password.getBytes());
			o.write('\n'); // line feed is the character for end of line.
			s.close();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
	
	/**
	 * The main will be the function that is called to make
	 * the daemon and launch it as a server for others.
	 */
	public static void main(String args[])
	{
		int lastSeen = 0;
		int port = DEFAULT_PORT;
		int debug_level = DEFAULT_DEBUG;
		String stop_password = "" + PW_CHAR_1+PW_CHAR_2+PW_CHAR_3+PW_CHAR_4+ PW_NUMBER+"";
		String logFile = DEFAULT_LOGFILE;
		for(int i = 0; i < args.length; i++)
		{
			if(lastSeen != 0)
			{
				switch(lastSeen) // Check the code
				{
				case 'l':
					logFile = args[i];
					break;
				case 'p':
					try {
						port = Integer.parseInt(args[i]);
					} catch(Exception e)
					{
						System.err.println("Bad port number given.");
						return;
					}
					break;
				case 'd':
					try {
						debug_level = Integer.parseInt(args[i]);
					} catch(Exception e)
					{
						System.err.println("Bad debug number given.");
						return;
					}
					break;
				case 's':
					stop_password = args[i];
					break;
				case 'r': // Override
					try {
						MiniTC.readtimeout = Integer.parseInt(args[i]);
					} catch(Exception e) {
						System.err.println("Bad debug number given.");
						return;
					}
					break;
				case 't':
					try {
						MiniTC.timeout = Integer.parseInt(args[i]);
					}
					catch(Exception e) {
						System.err.println("Bad debug number given.");
						return;
					}
					break;
				}
				lastSeen = 0;
			}
			if(args[i].equals("-l"))
				lastSeen = 'l';
			else if(args[i].equals("-p"))
				lastSeen = 'p';
			else if(args[i].equals("-d"))
				lastSeen = 'd';
			else if(args[i].equals("-s"))
				lastSeen = 's';
			else if(args[i].equals("-r"))
				lastSeen = 'r';
			else if(args[i].equals("-t"))
				lastSeen = 't';
			else if(args[i].equals("-stop"))
			{
				stop(stop_password, port);
				return;
			}
			else if(args[i].equals("-v"))
			{
				System.err.println(getVersion());
				System.err.println(MiniTC.getVersion());
				System.exit(0);
			}
		}

		if(lastSeen != 0)
		{
			System.err.println("Flag given, but no argument provided.");
			return;
		}

		OSCBroker o = null;
		try {
			o = new OSCBroker(logFile, port, debug_level, stop_password);
		} catch(Exception e) {
			System.err.println("Unable to start because of: ");
			System.err.println(e.toString());
			return;
		}
		o.run();
		System.exit(0);
	}
}
