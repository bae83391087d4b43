/*
 * Serves one client socket, reading line-based requests framed as OSCREQ, a sequence number, a
 * type line (BEGIN, QRYBEGIN or STATUS), a body and END. BEGIN bodies become a TCLinkDriver that
 * submits them through MiniTC; QRYBEGIN queries become a VaultDriver that fetches an HTTPS query
 * URL and relays its response lines. Drivers wait in pending_list, then move to transaction_list
 * and each runs on its own thread, with at most MAX_CONNECTIONS_HANDLED active at once; each
 * driver removes itself from transaction_list on every return path. Driver threads share
 * socket_out and write each framed reply under a lock on it, so replies for different sequence
 * numbers do not interleave. Log lines queue in logeater for getString to pull, while thread_state
 * and the static shutdown_lock report when this worker, or every worker, should stop.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

class OSCWorker implements Runnable, PipeLogger
{
  Socket             connection;
  /**
   * Request lines are read through this reader only inside run; replies from driver threads go out
   * through socket_out instead.
   */
  BufferedReader     socket_in;
  OutputStream       socket_out;
  PipedInputStream   input;
  String             ip_address;

  /**
   * Log lines waiting for getString; lines are added and removed only inside this worker's
   * synchronized methods.
   */
  LinkedList         logeater = new LinkedList();
  boolean            stop_request = false;
  /**
   * A line equal to this, read where a request would start, sets the server-wide shutdown flag,
   * but only when allowedStop is true.
   */
  String             stop_password;
  /**
   * Verbosity threshold for pipelog(String,int); the Integer object also serves as the lock held
   * while it is read.
   */
  Integer            debug_level;

  /**
   * Drivers whose threads have started and not yet finished; every access is synchronized on the
   * list, because driver threads remove themselves from it.
   */
  LinkedList         transaction_list = new LinkedList();
  /**
   * Drivers read from the socket but not yet started; it is touched only inside run.
   */
  LinkedList         pending_list = new LinkedList();

  public static OSCBroker parentBroker = null;
  private boolean allowedStop = false;
  /**
   * Cap on transaction_list size; run starts pending drivers only while fewer than this many are
   * active.
   */
  public final int MAX_CONNECTIONS_HANDLED = 10;
  public static OSCWorker_Count dCount = new OSCWorker_Count(); 

  // time stamp format
  private static final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

  // line separator (CR LF)
  private final byte [] NL = new byte[]{(byte)'\r', (byte)'\n'};

  private static InetAddress[] vaultIPs;
  private static Long vaultTIMEOUT = new Long(10000);  // 10 seconds

  // shutdown server notification.
  public static OSCWorker_Lock shutdown_lock = new OSCWorker_Lock();
  // check for done threads.
  private OSCWorker_Lock thread_state = new OSCWorker_Lock();

  /**
   * With raw_string false, the message gets the header "[ MM/dd/yy HH:mm:ss address {remote port}
   * ]: " before it is queued; raw strings are queued unchanged.
   */
  public synchronized void pipelog(String string, boolean raw_string)
  {
    if(!raw_string)
    {
      StringBuffer temp = new StringBuffer(256);

      Date d = new Date();

      temp.append("[ ");
      // SimpleDateFormat is not thread-safe and formatter is static, so formatting by every worker
      // shares this one lock.
      synchronized(formatter)
      {
        temp.append(formatter.format(d));
      }
      temp.append(' ');
      temp.append(this.ip_address);
      temp.append(" {");
      temp.append(this.connection.getPort());
      temp.append("} ]: ");

      temp.append(string);

      string = temp.toString();
    }

    // queue the line for the log reader (see getString)
    logeater.add(string);
  }
 
  // implemented for selective level logging, server notification limited...
  public void pipelog(String string, int level)
  { 
    // The level is copied inside the lock so the header's db= value is the one that let this
    // message through.
    int tmp_level;

    // check debug level quickly to see if we arent allowed to log...
    synchronized(debug_level)
    {
      // A message passes only when its level is at most debug_level; e.g. with debug_level 5, the
      // level-10 LOGRCV and LOCSND traces are dropped while level-0 errors pass.
      if(!(debug_level.intValue() >= level))
      {
        return;
      }
      tmp_level = debug_level.intValue();
    }

    // build string.
    StringBuffer temp = new StringBuffer(256);
    Date d = new Date();
 
    temp.append("[ ");
    synchronized(formatter)
    {
      temp.append(formatter.format(d));
    }
    temp.append(' ');
    temp.append(this.ip_address);
    temp.append(" {");
    temp.append(this.connection.getPort());
    temp.append("} ");
    temp.append("db=" + tmp_level + " ]: ");

    temp.append(string);

    // Sent as raw so the boolean overload does not add a second header.
    pipelog(temp.toString(), true);
  }

  // constructor to setup socket.
  OSCWorker(Socket sock, int level, String stop_password, boolean allowedStop) throws Exception
  {
    // Address and streams are set before the first log call, since pipelog's header reads
    // ip_address and connection.
    this.ip_address  = sock.getInetAddress().getHostAddress();
    this.connection  = sock;
    // get stream handles for reading in the message and returning message
    this.socket_in   = new BufferedReader( new InputStreamReader(sock.getInputStream()) );
    this.socket_out  = sock.getOutputStream();

    pipelog("Connection received",false);

    // debug_level is still null while "Connection received" is logged above; that works only
    // because the boolean overload never reads it.
    debug_level = new Integer( level );

    // load the stop command
    this.stop_password = stop_password;

    this.allowedStop = allowedStop;
  }

  // Runtime method.
  public final void run()
  {
    // buffer holds the last line read; seq holds the request's sequence number, which each reply
    // echoes back.
    String  buffer, seq;

    // Each pass starts queued drivers, then reads at most one request; other exceptions are logged
    // and the loop repeats, so run ends only through its returns.
    while( true )
    {
      try
      {
        // transfer from pending to active transactions, if possible
        while(!pending_list.isEmpty())
        {
          int realTransactionsToStart;

          // Free slots are MAX_CONNECTIONS_HANDLED minus active drivers; e.g. 10 - 7 = 3 may start
          // now, and with none free the outer loop keeps polling until a driver removes itself.
          synchronized(transaction_list)
          {
            // test number of active...
            realTransactionsToStart = MAX_CONNECTIONS_HANDLED - transaction_list.size();
          }
 
          // A closed socket ends the worker here, leaving the pending drivers unstarted.
          if(this.connection.isClosed())
          {
            pipelog("WARNING: Unable to start transactions in pending queue and active transactions may or may not have completed.", 10);
            thread_state.setValue(true);
            return;
          }
          
          while( realTransactionsToStart >= 1 && !pending_list.isEmpty() )
          {
            realTransactionsToStart--;
            // get request, remove from 'pending', and put in 'active'
            Runnable tmpT = (Runnable)pending_list.removeFirst();
            synchronized(transaction_list)
            {
              // Added before its thread starts, so the driver's own remove when it finishes cannot
              // come before this add.
              transaction_list.add(tmpT);
            }
            // new thread that disapears after completed (no join)
            new Thread(tmpT).start();
          }
        }

        // only read a new request once the pending queue is empty
        if(pending_list.isEmpty()) 
        {
          // Shutdown is noticed here, between requests, before the next blocking read.
          if( OSCWorker.shutdown_lock.getValue() )
          {
            thread_state.setValue(true);
            return;
          } 

          // method of ending
          buffer = socket_in.readLine();

          // readLine returns null at end of stream, so buffer.equals throws NullPointerException;
          // the handler below treats that as the client hanging up.
          if( allowedStop && buffer.equals(stop_password) )
          {
            // The flag is static and shared by every worker; others see it at their next check,
            // and isShutdown reports it.
            OSCWorker.shutdown_lock.setValue(true);

            thread_state.setValue(true);
            return;
          }
          else
          {
            // Any line other than OSCREQ is logged and skipped, one line per pass, until a request
            // start is found.
            if( !buffer.equals("OSCREQ") )
            {
              pipelog("ERROR: " + buffer, false); 
              continue; 
            }
              pipelog("LOGRCV OSCREQ", 10);
          }

          // The line after OSCREQ is taken as the sequence number with no check.
          seq    = socket_in.readLine();

          pipelog("LOGRCV " + seq, 10);

          buffer = socket_in.readLine();

          Object driver = null;
          // transType is 0 for BEGIN, 1 for QRYBEGIN and 2 for STATUS; any other type line drops
          // the request, and its leftover body lines are then skipped as errors.
          int transType = -1;

          if( buffer.equals("BEGIN") )
          {
            transType = 0;
          }
          else
          {
            if( buffer.equals("QRYBEGIN") )
            {
              transType = 1;
            }
            else
            {
              if( buffer.equals("STATUS") )
              {
                transType = 2;
              }
              else
              {
                // treat as nothing...
                pipelog("ERROR: " + buffer, false);
                continue;
              }
            }
          }
          
          // reading in tc transaction...
          if( transType == 0 )
          {
            pipelog("LOGRCV " + "BEGIN", 10);

            // Body lines are joined with '\n' up to but not including END; e.g. lines a=1 and b=2
            // give "a=1\nb=2\n".
            StringBuffer data = new StringBuffer();

            while(true)
            {
              buffer = this.socket_in.readLine();

              if( buffer.equals("END") )
              {
                // The driver is only built here; it starts when the queue step at the top of the
                // loop gets to it.
                driver = new TCLinkDriver(this, seq, data.toString());
                break;
              }

              data.append(buffer);
              data.append('\n');
              pipelog("LOGRCV " + buffer, 10);
            }
          }
          else
          { 
            if( transType == 1 )
            {
              pipelog("LOGRCV QRYBEGIN", 10);
            
              // A query is exactly one data line followed by END; any other closing line drops the
              // request, and that line is not read again.
              String data = this.socket_in.readLine(); 

              buffer = this.socket_in.readLine();  
              pipelog("LOGRCV " + data, 10);    

              if( !buffer.equals("END") )
              {
                pipelog("ERROR: " + buffer, false);
                continue;
              }

              // data becomes the URL query string as it stands.
              driver = new VaultDriver(seq, data);  
            }
            else
            {
              if( transType == 2 )
              {
                // STATUS only logs the two queue sizes at level 10; nothing is sent back to the
                // client and driver stays null, so nothing is queued.
                pipelog("Number of pending transactions." + this.pending_list.size(), 10);

                synchronized(this.transaction_list)
                {
                  pipelog("Number of active transactions." + this.transaction_list.size(), 10); 
                }                             
              }
            }
          }

          // queue the driver for starting (STATUS requests have none)
          pipelog("LOGRCV END", 10);
          pipelog("Request received, seqNo=" + seq,false);

          if( driver != null )
          {
            pending_list.add(driver);
          }
        }
      }
      catch(NullPointerException e)  // clean death
      {
        // caught... lets go away...
        synchronized(transaction_list)
        {
          // Only the list is emptied; threads already started keep running, and their later
          // removes find nothing.
          transaction_list.clear();
        }

        try
        {
          // Set before closing, so isThreadDone turns true even if close throws.
          thread_state.setValue(true);
          connection.close();
          pipelog("Connection closed",false);
        }
        catch(Exception err)
        {
          pipelog("ERROR: " + err.toString(), false);
        }
        return;
      }
      catch(SocketException se)  // socket closed / reset not by server...
      {
        // Unlike the end-of-stream path, the socket is not closed here; queued drivers are simply
        // discarded.
        pipelog("ERROR: Socket closed or resetted prematurely -- clearing pending queue.", 10);
        pending_list.clear();
        thread_state.setValue(true);
        return;
      }
      catch(Exception e)
      {
        //check for other possible and report...error.
        pipelog("ERROR: " + e.toString(), false);
      }
    }
  }

  /**
   * True when no started driver is still active; pending drivers that have not started are not
   * counted.
   */
  public boolean isResponseCompleted()
  {
    boolean rval = false;

    synchronized( this.transaction_list )
    {
      rval = this.transaction_list.isEmpty();
    }

    return rval;
  }

  /**
   * Becomes true once run reaches any of its exits, each of which sets thread_state first.
   */
  public boolean isThreadDone()
  {
    boolean rval = false;

    synchronized( this.thread_state )
    {
      rval = this.thread_state.getValue();
    }

    return rval;
  }

  /**
   * Static view of the server-wide stop flag, set by a stop-password line on any worker.
   */
  public static boolean isShutdown()
  {
    boolean rval = false;

    synchronized( OSCWorker.shutdown_lock )
    {
      rval = OSCWorker.shutdown_lock.getValue();
    }

    return rval;
  }

  // provision for logging interface...
  public synchronized String getString()
  {
    // log pull
    if(logeater.isEmpty())
    {
      // null means the log queue is empty at this moment.
      return null;
    }
    else
    {
      return((String)logeater.removeFirst());
    }
  }

  // for server to close the connection on an OSCWorker
  public void close()
  {
    try
    {
      // Exceptions from close are ignored.
      this.connection.close();
    }
    catch(Exception e)
    {
    }
  }

  /**
   * Runs one query as openConnection, doTransaction, then closeConnection, stopping at the first
   * step that returns non-null error text, and removes itself from transaction_list on each path.
   */
  class VaultDriver implements Runnable
  {
    boolean canRun = false;
    String seqNumber, data;
    OutputStream out;
    /**
     * Set by openConnection and read by doTransaction and closeConnection, so openConnection has
     * to succeed first.
     */
    InputStream in;

    VaultDriver(String seq, String data)
    {
      this.seqNumber = seq;
      this.data = data;
    }

    /**
     * Sends a full framed reply, OSCREQ, the sequence number, BEGIN, status=error,
     * error=cantconnect and END, each ending in CR LF, so the client still gets an answer for this
     * sequence number.
     */
    private void sendConnectError()
    {
      try
      {
        // Held over the whole reply so another driver's lines cannot interleave with these.
        synchronized(OSCWorker.this.socket_out)
        {
          OSCWorker.this.socket_out.write("OSCREQ".getBytes());              // beggining
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );

          OSCWorker.this.pipelog("LOCSND OSCREQ", 10);

          OSCWorker.this.socket_out.write(this.seqNumber.getBytes());         // return same sequence number...
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );  

          OSCWorker.this.pipelog("LOCSND "+this.seqNumber, 10);

          OSCWorker.this.socket_out.write("BEGIN".getBytes());
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );  
          OSCWorker.this.pipelog("LOCSND BEGIN", 10);

          OSCWorker.this.pipelog("sending response to socket", 10);

          OSCWorker.this.socket_out.write("status=error".getBytes());
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );  
          OSCWorker.this.pipelog("LOCSND status=error", 10);
          OSCWorker.this.socket_out.write("error=cantconnect".getBytes());
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );
          OSCWorker.this.pipelog("LOCSND error=cantconnect", 10);

          OSCWorker.this.socket_out.write("END".getBytes());
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );
          OSCWorker.this.pipelog("LOCSND END", 10);
        }
      }
      catch(Exception re)
      {
        OSCWorker.this.pipelog("Unable to write osc engine closed message.", false);
      }
    }

    private String openConnection()
    {
      URLConnection vaultConnection;

      try
      {
        // open url destined for vault
        OSCWorker.this.pipelog("Start of URL construction.", 10);
        // Host and port come from the system properties vault.host and vault.port, falling back to
        // built-in defaults (port 443); data is appended after "/query/?", e.g. data "a=1&b=2"
        // gives path "/query/?a=1&b=2".
        URL vaultUrl = new URL("https", System.getProperty("vault.host", "vault.trustcommerce.com"), Integer.getInteger("vault.port", 443),
          "/query/?"+this.data);

        // create new connection from url
        OSCWorker.this.pipelog("Start of URL openConnection call.", 10);
        vaultConnection = vaultUrl.openConnection();

        OSCWorker.this.pipelog("LOCSND " + vaultUrl.toString(), 10);
        // setup the input stream to read from the vault's response
        vaultConnection.setDoInput(true);
        vaultConnection.setUseCaches(false);

        // get handle to input stream... to be read from...
        in = vaultConnection.getInputStream();

        OSCWorker.this.pipelog("Connection opened successfully", 10);
      }
      catch(Exception en)
      {
        // Any failure, in URL building or getInputStream, is logged, reported to the client by
        // sendConnectError, and returned as text so run stops.
        OSCWorker.this.pipelog(en.toString(), false);
        sendConnectError();
        return("ERROR: Couldn't connect to the osc query engine.");
      }    

      //initially return nothing...
      return(null);
    }

    private String doTransaction()
    {
      BufferedReader vaultIn;
      String line;

      // The response is decoded with the platform default charset, and getBytes below encodes each
      // line in that same default.
      vaultIn = new BufferedReader(new InputStreamReader(in)); 
      
      try
      { 
        // Header, every relayed line and END are written under one lock, so a long response holds
        // the socket output until it ends and other drivers' replies wait.
        synchronized(OSCWorker.this.socket_out)
        {
          OSCWorker.this.socket_out.write("OSCREQ".getBytes());              // beggining
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );

          OSCWorker.this.pipelog("LOCSND OSCREQ", 10);

          OSCWorker.this.socket_out.write(this.seqNumber.getBytes());         // return same sequence number...
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );  

          OSCWorker.this.pipelog("LOCSND "+this.seqNumber, 10);

          OSCWorker.this.socket_out.write("BEGIN".getBytes());
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );  
          OSCWorker.this.pipelog("LOCSND BEGIN", 10);

          // relay the vault response line by line
          while( (line = vaultIn.readLine()) != null)
          {
            // read the results...
            OSCWorker.this.pipelog("TCRCV " + line, 10);

            // simple write to the socket...
            OSCWorker.this.socket_out.write(line.getBytes());
            // Lines go out with CR LF whatever ending the response used, since readLine strips it.
            OSCWorker.this.socket_out.write( OSCWorker.this.NL );  

            OSCWorker.this.pipelog("LOCSND " + line, 10);
          }

          OSCWorker.this.socket_out.write("END".getBytes());
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );
          OSCWorker.this.pipelog("LOCSND END", 10);

          OSCWorker.this.pipelog("Response sent, seqNo=" + this.seqNumber,false);
        }
      }
      catch(Exception etmp)
      {
        // The error text is returned so run logs it and still closes the stream.
        return("ERROR: " + etmp.toString());
      }    

      return(null);
    }

    public String closeConnection()
    {
      try
      {
        in.close();
      }
      catch(Exception en)
      {
        return("ERROR: " + en.toString());
      }

      return(null);
    }

    // thread run
    public final void run()
    {
      String results;

      results = this.openConnection();

      // Nothing was opened, so there is no stream to close on this path.
      if(results != null) // something bad happened
      {
        OSCWorker.this.pipelog(results, false);
          
        synchronized(OSCWorker.this.transaction_list)
        {
          OSCWorker.this.transaction_list.remove(this);
        }
        return;
      }

      // do it
      results = this.doTransaction();

      if(results != null) // something bad happened
      {
        OSCWorker.this.pipelog(results, false);
        // The stream is closed even after a failed relay; any error from that close is discarded.
        this.closeConnection();
        
        synchronized(OSCWorker.this.transaction_list)
        {
          OSCWorker.this.transaction_list.remove(this);
        }
        return;
      }

      // finally...
      results = this.closeConnection();

      if(results != null) // something bad happened
      {
        OSCWorker.this.pipelog(results, false);
          
        synchronized(OSCWorker.this.transaction_list)
        {
          OSCWorker.this.transaction_list.remove(this);
        }
        return;
      }

      // exit
      synchronized(OSCWorker.this.transaction_list)
      {
        OSCWorker.this.transaction_list.remove(this);
      }
      return;
    }

    /**
     * Probes one address by opening and closing a TCP connection on port 443; completed is set
     * only when that succeeds, so any failure leaves isFinished false.
     */
    public class VaultLauncher implements Runnable
    {
      private OSCWorker_Lock completed = new OSCWorker_Lock();
      String ip;

      VaultLauncher(InetAddress inaddrs)
      {
        this.ip = inaddrs.getHostAddress();
      }

      public String getIP()
      {
        return(ip);
      }

      public final void run()
      {
        try
        {
          Socket tmpVault = new Socket(this.ip, 443);

          tmpVault.getOutputStream();

          // close connection w/o using resource...
          tmpVault.close();

          // signal that this one has successfully connected.
          this.completed.setValue(true);
        }
        catch(Exception e)
        {
        }

        return;
      }

      public boolean isFinished()
      {
        return(completed.getValue());
      }
    }
  }

  // class that links to tclink... this is the middle man.
  class TCLinkDriver implements Runnable 
  {
    String seqNumber, message;
    /**
     * The worker handed to MiniTC.submit; the constructor call in run passes this same worker.
     */
    OSCWorker me;

    TCLinkDriver(OSCWorker worker, String seqNumber, String qry)
    {
      this.seqNumber = seqNumber;
      this.message = qry;
      this.me = worker;
    }

    public final void run()
    {
      // Start time for the transtime line, so the figure covers the MiniTC submission and the
      // writes up to the second-to-last line.
      long start = System.currentTimeMillis();
      MiniTC myTC = new MiniTC();
  
      // submit the transaction through MiniTC
      ArrayList al = myTC.submit(me, message);

      // submit finishes before the lock is taken, so only the writes, from header through END,
      // hold the socket output.
      synchronized(OSCWorker.this.socket_out)
      {
        try
        {
          //send head of response (beginning and the same sequence number)
          OSCWorker.this.socket_out.write(("OSCREQ\r\n" + this.seqNumber + "\r\n").getBytes());

          OSCWorker.this.pipelog("LOCSND OSCREQ", 10);
          OSCWorker.this.pipelog("LOCSND " + this.seqNumber, 10);
          OSCWorker.this.pipelog("BEGIN", 10);

          OSCWorker.this.socket_out.write("BEGIN".getBytes());
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );  
        }
        catch(SocketException se)
        {
          // A closed or reset socket ends the driver quietly; other write errors are logged at
          // level 0, which passes any non-negative debug_level.
          synchronized(OSCWorker.this.transaction_list)
          {
            OSCWorker.this.transaction_list.remove(this);
          }
          return;
        }
        catch(Exception e)
        {
          OSCWorker.this.pipelog("ERROR: Unable to write to outbound socket: " + e.toString(), 0);
          synchronized(OSCWorker.this.transaction_list)
          {
            OSCWorker.this.transaction_list.remove(this);
          }
          return;
        }

        //send al            
        int totalElems = al.size();

        for(int j = 0; j < totalElems; j++)
        {
          // Elements are sent in list order, each cast to String and written as one CR LF-ended
          // line.
          String buf = (String)al.get(j);

          try
          {
            OSCWorker.this.socket_out.write(buf.getBytes());
            OSCWorker.this.socket_out.write( OSCWorker.this.NL );  
   
            OSCWorker.this.pipelog("LOCSND " + buf, 10);

            // inject the transtime after the second to last line
            if(j == totalElems - 2)
            {
              // transtime, in milliseconds and carrying its own CR LF, follows the second-to-last
              // element, e.g. after index 2 of 4; with fewer than 2 elements none is sent.
              buf = "transtime=" + (System.currentTimeMillis() - start) + "\r\n";
              OSCWorker.this.socket_out.write(buf.getBytes());
              OSCWorker.this.pipelog("LOCSND " + buf, 10);   
            }        
          }
          catch(SocketException se)
          {
            synchronized(OSCWorker.this.transaction_list)
            {
              OSCWorker.this.transaction_list.remove(this);
            }
            return;
          }
          catch(Exception e)
          {
            OSCWorker.this.pipelog("ERROR: Unable to write to outbound socket: " + e.toString(), 0);
            synchronized(OSCWorker.this.transaction_list)
            {
              OSCWorker.this.transaction_list.remove(this);
            }
            return;
          }
        }

        try
        {
          OSCWorker.this.socket_out.write("END".getBytes());
          OSCWorker.this.socket_out.write( OSCWorker.this.NL );

          OSCWorker.this.pipelog("END", 10);
          OSCWorker.this.pipelog("Response sent, seqNo=" + this.seqNumber,false);
        }
        catch(SocketException se)
        {
          synchronized(OSCWorker.this.transaction_list)
          {
            OSCWorker.this.transaction_list.remove(this);
          }
          return;
        }
        catch(Exception e)
        {
          OSCWorker.this.pipelog("ERROR: Unable to write to outbound socket: " + e.toString(), 0);
          synchronized(OSCWorker.this.transaction_list)
          {
            OSCWorker.this.transaction_list.remove(this);
          }
          return; 
        }
      }

      // make sure transaction is cleaned up
      synchronized(OSCWorker.this.transaction_list)
      {
        // Reached only after END is written; every earlier exit removes the driver itself.
        OSCWorker.this.transaction_list.remove(this);
      }

      return;
    }
  }
}
