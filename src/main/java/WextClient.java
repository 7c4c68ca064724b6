/*
 * Runs the messenger client. It keeps its settings in MessageStore, logs on to the server over a
 * socket in secure mode or over HTTP otherwise, and pumps stored outgoing messages to the server
 * from a worker thread. Outgoing requests go through queue() or sendWext(), which store the
 * message and bump messageCounter. The sending loop in run() sees the counter change and asks
 * MessageStore to list messages back to handleMessage or handleBatch, which mark, sign and
 * transmit them. Incoming messages enter through onMessage(), which advances the logon handshake,
 * drops duplicates through a ring of recent ids, dispatches on domain and action, and queues an
 * ack. onDisconnected() runs the reconnect loop.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;

/**
 * Implements the callback interfaces through which the transports and MessageStore hand results
 * back. run() is the body of both worker threads: the connecting thread and the sending loop.
 */
public final class WextClient
	implements 
		    MessageSink, 
		    DialogListener, 
		    Runnable, 
		    ResultListener
{
    ////////////////////////////////////
    // CONFIGURABLE SETTINGS
    
    // host ip or name
    private String serverHost = "m.messenger.example";
    
	// tcp or http port
    private int serverPort = 16001;
    
	// interval at which pings are sent in seconds
	private long securePingSeconds = 30L;
	
	// interval at which pings are sent over http in seconds
	private long pingSeconds = 60L;

    // maximum length of time we wait for an ack from the server in ms
    private int ackTimeout = 5000;
    
    // interval in milliseconds we'll wait between message sends
    private long flowControlInterval = 500L;
    
    // auto-reconnect data
    private long reconnectionInterval = 10L;
    /**
     * Fallback when the store has no "Wext.ReconnectionCount" value.
     */
    private int reconnectionCount = 500;
    /**
     * Fallback returned by getAutoStartTime when nothing is stored.
     */
    private int autoStartTime = 60;
    
    
    ////////////////////////////////////   
        
    private boolean reconnecting;
    
    // last state of points
    String switchPoints = "0 points";
    String redeemedPoints = "0 points";
    String tafPoints = "0 points";
    String tawPoints = "0 points";
    String dpPoints = "0 points";
    String c10Points = "0 points";
    String c30Points = "0 points";
    String c60Points = "0 points";
    /**
     * Each points field holds a header value from the points message followed by " points". A
     * missing header gives the text "null points".
     */
    String totalPoints = "0 points";
    
	/**
	 * Receives every UI-facing callback: messages, updates, errors, traces and connection events.
	 */
	private MessengerListener listener;
	/**
	 * Carries messages only when secureMode is set. disconnect() and the reconnect loop close it
	 * in either mode.
	 */
	private SocketClient tcpTransport;
	/**
	 * Carries messages when secureMode is off. handleBatch sends through it alone.
	 */
	private ServerConnection httpTransport;
	
	/**
	 * Absolute time in ms at which the loop queues the next ping. Zero makes the first loop pass
	 * queue one at once. Each received message and each send pushes it one ping interval ahead.
	 */
	private long nextPingTime;
	
	// counter of queued messages, a change triggers a read of the queue
	private int messageCounter;
	
	/**
	 * Reference time for the ack timeout. It is reset by connect, by each reconnect attempt and by
	 * every ack the server sends.
	 */
	private long connectTime;
	/**
	 * Despite its name, this is stamped when a non-ack message is sent and at logon. The run loop
	 * treats lastReceiveTime > connectTime as "something was sent after the latest ack".
	 */
	private long lastReceiveTime;
	/**
	 * Time of the last logon message. connect() uses it to tell a stalled logon from one still in
	 * progress.
	 */
	private long lastSendTime;
	
	// current connection state
	public boolean connected;

	// user needs to register for the first time
	public boolean needsRegistration;

	// run mode is reading from store (sending messages up)
	private boolean running;
	
	// connected in secure mode
	private boolean secureMode;
	
    // state of connection routine
    private final static short DISCONNECTED = 0;
    /**
     * Handshake steps: sendSubscriberSignature sets LOGON_SENT, the first reply sets CONNECTED,
     * and the second reply sets connected=true and returns the state to DISCONNECTED. Once
     * connected, DISCONNECTED simply means no handshake is in progress.
     */
    private final static short LOGON_SENT   = 1;
    private final static short CONNECTED    = 2;
    private short connectState;
    
    // selects what the worker thread does when started
    private final static int TCP_CONNECTING   = 1;
    /**
     * The mode is read by run() when its thread starts, so it must be set before Thread.start().
     */
    private final static int TCP_CONNECTED    = 2;
    private int runMode;
    
    // name of the store currently being listed
    private String currentStore;
    
	// synchronization flag between batch and single message mode 
    private final static int BATCH_MODE    = 0;
    /**
     * sendMode must be set before each MessageStore listing, because handleMessage and handleBatch
     * branch on it for every message the listing hands back.
     */
    private final static int MESSAGE_MODE  = 1;
    private final static int RESEND_MODE   = 2;
    private int sendMode;
    
    // storage for seen messages
    private byte[][] recentMessageIds;
    
    // index in circular buffer of recently seen messages
    private short recentIndex;
    
	// maximum number of message id's we'll remember
	private static short MAX_RECENT_IDS = 20;


	////////////////////////////////////////////////////////////
	// PUBLIC HELPER METHODS
	////////////////////////////////////////////////////////////
	
	
	/**
	 * Get the maximum number of records stored for each store
	 * @return number of records
	 */
	public static int getMsgRecordNum()
	/*-----------------------------------*/
	{
		// Any store failure falls back to 10 records, the same as the default for an absent key.
		try
		{
			return MessageStore.getInt("Wext.MsgRecordNum", 10);
		}
		catch(Exception e)
		{
			return 10;  // default value.
		}
	}
	
	/**
	 * Set the maximum number of records stored for each store
	 * @param size number of records
	 */
	public static void setMsgRecordNum(int size)
	/*-----------------------------------*/
	{
		try
		{
			// Failures are only printed; the caller is never told the value was not saved.
			MessageStore.putInt("Wext.MsgRecordNum", size);
		}
		catch(Exception e)
		{
            System.out.println ("HEEEEEEEEEEEEEEEEEEEELP " + e.toString());
		}
	}
	
	/**
	 * Save a draft
	 * @param key store name
	 * @param txt draft
	 */
	public static void saveDraft(String key, String txt)
	/*---------------------------------*/
	{
		try		    
		{
			// Drafts are kept per store name under the "Wext.Drafts." prefix. loadDraft must build
			// the key the same way.
			MessageStore.putString("Wext.Drafts." + key, txt);
		}
		catch(Exception e)
		{
            System.out.println ("HEEEEEEEEEEEEEEEEEEEELP " + e.toString());
		}			
	}
	
	/**
	 * Load a draft
	 * @param extra store name
	 * @return draft string
	 */
	public static String loadDraft(String extra)
	/*---------------------------------*/
	{
		try
		{
			// Returns "" both when no draft exists and when the store read fails.
			return MessageStore.getString("Wext.Drafts." + extra, "");
		}
		catch(Exception e)
		{
			return "";
		}
	}

	
	/**
	 * Get the platform dependent server host identifier
	 * @return String
	 */
	public final String getServerIp()
    {
		// A stored "Wext.ServerIP" overrides the built-in host. setServerIp and the
		// server-redirect handler in handleIncoming write that key.
		return MessageStore.getString("Wext.ServerIP", serverHost);
    }
	
	/**
	 * Get user Alias
	 * @return String
	 */
	public static String getAlias()
    {
		return MessageStore.getString("Wext.Alias", "");
	}
	
	/**
	 * Get Password
	 * @return String
	 */
	public static String getPassword()
    {
		return MessageStore.getString("Wext.Password", "");
	}

	/**
	 * Get Country
	 * @return  country
	 */
	public static String getCountry()
	{
		return MessageStore.getString("Wext.Country", "");
	}

	/**
	 * Get FirstName
	 * @return  firstname
	 */
	public static String getFirstName()
	{
		return MessageStore.getString("Wext.FirstName", "");
	}

	/**
	 * Get LastName
	 * @return  lastname
	 */
	public static String getLastName()
	{
		return MessageStore.getString("Wext.LastName", "");
	}
	
	/**
	 * Get email
	 * @return string email
	 */
	public static String getEmail()
	{
		return MessageStore.getString("Wext.Email", "");
	}
	/**
	 * Get the Server Port
	 * @return int
	 */
	public final int getServerPort()
    {
		// A stored port overrides the built-in default, the same way as the host.
		return MessageStore.getInt("Wext.ServerPort", serverPort);
    }

	/**
	 * Get if this is a require receiptes person 
	 * @return true or false
	 */
	private static boolean isRequireReceipts()
	{
		// Defaults to 1, so receipts are requested until turned off. Only the exact value 1 counts
		// as true.
		int isRequireReceipts = MessageStore.getInt("Wext.RequireReceipts",1);
		
		if (isRequireReceipts==1)
			return true;
		else
			return false;
		
	}
	
	/**
	 * Get if this is a dynamic recipient that can be added to
	 * @return bool
	 */
	public static boolean isDynamicRecipients()
    {
        // Defaults to 0, so this is false unless a 1 was stored.
        int dynamicRecipients = MessageStore.getInt("Wext.DynamicRecipients", 0);
		
		if (dynamicRecipients==1)
			return true;
		else
			return false;
	}

	/**
	 * Get if we're using the tcp api
	 * @return bool
	 */
	public static boolean isTcp()
    {
        // Defaults to 0. handleRegistration records the mode in use through setTcp.
        int isTcp = MessageStore.getInt("Wext.IsTCP", 0);
		
		if (isTcp==1)
			return true;
		else
			return false;
	}
	
	/**
	 * Get the new wext tone name
	 * @return string
	 */
	public static String getNewWextTone()
	{
		return MessageStore.getString("Wext.NewWextTone", "Beep");
	}
	
	/**
	 * Get the new user tone
	 * @return byte array
	 */
	public static byte[] getNewUserTone()
	{
		// Returns null when no custom tone has been stored.
		return MessageStore.getBytes("Wext.NewUserTone", (byte[])null);
	}
	
	/**
	 * Get the new wext vibration boolean
	 * @return bool
	 */
	public static boolean isNewWextVibrate()
	{
		int isNewWextVibrate = MessageStore.getInt("Wext.NewWextVibrate", 0);
		
		if (isNewWextVibrate==1)
			return true;
		else
			return false;
	}
	
	/**
	 * Get the close on auto restart boolean value
	 * @return bool
	 */
	public static boolean isCloseOnAutoRestart()
	{
		// Defaults to 1, so this is true until a 0 is stored.
		int isCloseOnAutoRestart = MessageStore.getInt("Wext.CloseOnAutoRestart", 1);	
		
		if (isCloseOnAutoRestart==1)
			return true;
		else
			return false;		
	}	

	/**
	 * Defaults to 1. setFirstTime stores 0, after which this returns false.
	 */
	public static boolean isFirstTime() {
		
		int isFirstTime = MessageStore.getInt("Wext.FirstTime", 1);	
		
		if (isFirstTime==1)
			return true;
		else
			return false;		
	}
	/**
	 * Same pattern as isFirstTime, driven by "Wext.ProfileFirstTime". The profile handler in
	 * handleIncoming also writes 0 there.
	 */
	public static boolean isProfileFirstTime() {
		
		int isProfileFirstTime = MessageStore.getInt("Wext.ProfileFirstTime", 1);	
		
		if (isProfileFirstTime==1)
			return true;
		else
			return false;
	}

	public static boolean isReceiveEmails() {
		
		// The key string must match the one written by setReceiveEmails exactly, spelling
		// included.
		int isReceiveEmails = MessageStore.getInt("Wext.RecieveEmails", 1);	
		
		if (isReceiveEmails==1)
			return true;
		else
			return false;
	}

	/**
	 * Get the response timeout in milliseconds
	 * @return	int
	 */
	public final int getResponseTimeout()
	{
		// 20 s on the socket and 120 s over HTTP. The run loop uses it as the ack timeout, and
		// connect() uses it to decide when a pending logon counts as stalled.
		return secureMode ? 20000:120000;  
	}
	
	/**
	 * Get interval between reconnection attempts in milliseconds
	 * @return long
	 */
	private long getReconnectionIntervalMs()
    {
		// The stored value is in seconds. With the default of 10, this returns 10000 ms.
		return MessageStore.getLong("Wext.ReconnectionInterval", reconnectionInterval) * 1000L;
    }
	
	/**
	 * Get number of reconnection attempts
	 * @return int
	 */
	public final int getReconnectionCount()
    {
		return MessageStore.getInt("Wext.ReconnectionCount", reconnectionCount);
    }
	
	/**
	 * Get auto start time
	 * @return int
	 */
	public final int getAutoStartTime()
    {
		return MessageStore.getInt("Wext.AutoStartTime", autoStartTime);
    }
	
	/**
	 * Get the debug mode
	 * @return  debug mode
	 */
	public static int getDebugEnabled()
	{			
		return MessageStore.getInt("Wext.DebugEnabled", 0);
	}
	
	/**
	 * Get Ping Interval in milliseconds
	 * @return long
	 */
	public final long getPingIntervalMs()
    {
		// One stored key serves both modes; only the fallback differs. With nothing stored, secure
		// mode gives 30 × 1000 = 30000 ms and HTTP gives 60000 ms. Once a value is stored, it
		// applies to both.
		long interval = 0;
		if(secureMode)
			interval = 	MessageStore.getLong("Wext.PingInterval", securePingSeconds);
		
		else
			interval = MessageStore.getLong("Wext.PingInterval", pingSeconds);

		    return interval* 1000L;
    }
	
	/**
	 * Get Flow Control Interval in milliseconds
	 * @return long
	 */
	public final long getFlowControlIntervalMs()
    {
		// Unlike the other intervals, this value is stored in ms and not converted. handleIncoming
		// sleeps this long after each processed message, 500 ms by default.
		return MessageStore.getLong("Wext.FlowControlInterval", flowControlInterval);
    }
	
	/**
	 * Get subscriber id
	 * @return byte array
	 */
	public static byte[] getSubscriberId()
	{
		return MessageStore.getBytes("Wext.SubscriberID", (byte[])null);
	}
	
	/**
	 * Get ack timeout
	 * @return int
	 */
	public final int getAckTimeout() {
		return ackTimeout;
	}
	
	/**
	 * Get generic string setting
	 * @param key - key for setting
	 * @return string value
	 */
	public static String getSetting(String key)
	{
		// Missing keys read as "".
		return MessageStore.getString(key, "");
	}
	
	/**
	 * Get generic integer setting
	 * @param key - key for setting
	 * @return int value
	 */
	public static int getSettingInt(String key)
	{
		// Missing keys read as 0.
		return MessageStore.getInt(key, 0);
	}
	
	/**
	 * Get new user tone name
	 * @return string
	 */
	public static String getNewUserToneName() {
		return MessageStore.getString("Wext.NewUserToneName", "");	
	}
	
	
	/**
	 * The plain setters below write straight to the same keys the getters above read.
	 */
	public static void setAlias(String alias)
	{
		MessageStore.putString("Wext.Alias", alias);
	}
	
	public static void setPassword(String password)
	{
		MessageStore.putString("Wext.Password", password);
	}

	public static void setCountry(String country)
	{
		MessageStore.putString("Wext.Country", country);
	}

	public static void setFirstName(String firstName)
	{
		MessageStore.putString("Wext.FirstName", firstName);
	}
	/**
	 * Set a generic string setting
	 * @param key setting key
	 * @param value string value for setting
	 */
	public static void setSetting(String key, String value)
	{
		MessageStore.putString(key, value);
	}

	/**
	 * Set a generic byte[] setting
	 * @param key setting key
	 * @param value byte value for setting
	 */
	public static void setBytes(String key, byte[] value)
	{
		MessageStore.putBytes(key, value);
	}

	/**
	 * get a generic byte[] setting
	 * @param key setting key
	 * @return byte value of setting
	 */
	public static byte[] getBytes(String key)
	{
		return MessageStore.getBytes(key, (byte[])null);
	}

	/**
	 * Get generic string setting
	 * @param key - key for setting
	 * @return string value
	 */
	public static String getSettingText(String key)
	{
		return MessageStore.getString(key, "");
	}
	
	public static void setSettingInt(String key, int value)
	{
		MessageStore.putInt(key, value);
	}
	public static void setLastName(String last)
	{
		MessageStore.putString("Wext.LastName", last);
	}
	public static void setEmail(String email)
	{
		MessageStore.putString("Wext.Email", email);
	}
	public static void setRequireReceipts(boolean b)
	{
		// Booleans are stored as 1 or 0 to match the "== 1" tests in the getters.
		MessageStore.putInt("Wext.RequireReceipts", b ? 1 : 0);
	}	
	/**
	 * Private because the flag is set only from register() and from a received profile.
	 */
	private static void setReceiveEmails(boolean b)
	{
		MessageStore.putInt("Wext.RecieveEmails", b ? 1 : 0);
	}

    public static void setNewWextVibrate(boolean b)
	{
		MessageStore.putInt("Wext.NewWextVibrate", b ? 1 : 0);
	}
    
    public static void setCloseOnAutoRestart(boolean b)
	{
		MessageStore.putInt("Wext.CloseOnAutoRestart", b ? 1 : 0);
	}
	
	public static void setDynamicRecipients(boolean b)
    {
        MessageStore.putInt("Wext.DynamicRecipients", b ? 1 : 0);
    }

    public static void setTcp(boolean b)
    {
        MessageStore.putInt("Wext.IsTCP", b ? 1 : 0);
    }
	
	/**
	 * Set new wext tone
	 * @param value - tone name
	 */
	public static void setNewWextTone(String value)
	{
		MessageStore.putString("Wext.NewWextTone", value);
	}
	
	/**
	 * Set new user tone
	 * @param value - user tone byte array
	 * @param name - user tone name
	 */
	public static void setNewUserTone(byte[] value, String name)
	{
		// The tone bytes and their display name are written as a pair, so getNewUserTone and
		// getNewUserToneName stay in step.
		MessageStore.putBytes("Wext.NewUserTone" , value);
		MessageStore.putString("Wext.NewUserToneName", name);
	}
	
	/**
	 * Set new server ip
	 * @param value
	 */
	public static void setServerIp(String value)
	{
		MessageStore.putString("Wext.ServerIP", value);		
	}
	
	/**
	 * Set new server port
	 * @param value
	 */
	public static void setServerPort(int value)
	{
		MessageStore.putInt("Wext.ServerPort", value);		
	}

	/**
	 * Set reconn interval
	 * @param value
	 */
	public static void setReconnectionInterval(int value)
	{
		// Stored in seconds; getReconnectionIntervalMs multiplies by 1000.
		MessageStore.putLong("Wext.ReconnectionInterval", value);		
	}
	
	/**
	 * Set auto start time
	 * @param value
	 */
	public static void setAutoStartTime(int value)
	{
		MessageStore.putInt("Wext.AutoStartTime", value);		
	}
	
	/**
	 * Set reconn count
	 * @param value
	 */
	public static void setReconnectionCount(long value)
	{
		MessageStore.putLong("Wext.ReconnectionCount", value);		
	}
	
	/**
	 * Set ack timeout
	 * @param value
	 */
	public static void setAckTimeout(int value)
	{
		MessageStore.putInt("Wext.AckTimeout", value);		
	}
	
	public static void setDebugEnabled(int value)
	{
        MessageStore.putInt("Wext.DebugEnabled", value);
	}
	
	public static void setFirstTime(boolean b) {
		// Stores 0, after which isFirstTime returns false.
		MessageStore.putInt("Wext.FirstTime", 0);
	}
	public static void setProfileFirstTime(boolean b) {
		MessageStore.putInt("Wext.ProfileFirstTime", 0);
	}	
	
	/**
	 * Set ping interval
	 * @param value
	 */
	public static void setPingInterval(long value)
	{
		// Stored in seconds and shared by secure and HTTP mode.
		MessageStore.putLong("Wext.PingInterval", value);		
	}
	
	/**
	 * Set flow control interval
	 * @param value
	 */
	public static void setFlowControlInterval(long value)
	{
		// Stored in ms, as getFlowControlIntervalMs reads it without conversion.
		MessageStore.putLong("Wext.FlowControlInterval", value);		
	}
	
	////////////////////////////////////////////////////////////
	
	
	public WextClient(MessengerListener l)
	{
		// Only keeps the listener. initialize() must run before connect(), because it creates both
		// transports and opens the store.
		listener = l;
	}
	
	public final void initialize()
	{
        connected = false;
        needsRegistration = true;
        reconnecting = false;
        running = false;
        secureMode = false;
        
		// The store is opened first, since the subscriber-id check below reads from it.
		MessageStore.init(listener);

		tcpTransport = new SocketClient();
		httpTransport = new ServerConnection();
	
		// A stored subscriber id means registration already completed on this device, so no
		// registration is needed.
		if(MessageStore.getBytes("Wext.SubscriberID", (byte [])null) != null)
		{
			needsRegistration = false;
		}
	}
	
	public final void run()
	{
    	// The connecting thread. It opens the transport for the current mode and sends the logon.
    	// Replies then arrive through onMessage.
    	if(runMode == TCP_CONNECTING)
    	{
    		// A connection completed meanwhile makes this thread a no-op.
    		if(connected) 
    			return;

    		try
    		{
    			if(secureMode)
    			{
    				tcpTransport.connect(getServerIp(), getServerPort());
    				// The socket delivers incoming messages and disconnects to this object.
    				tcpTransport.startListening(this);
    			}
    			else
    			{
    				String host = getServerIp();
    				getServerPort();
    				httpTransport.configure(this, host);
    			}

    			// The logon is sent in both modes. Any failure in opening or sending lands in the
    			// catch, which returns connectState to DISCONNECTED so a later connect() is
    			// accepted.
    			sendSubscriberSignature();
    		}
    		catch(Exception e)
    		{
    			connectState = DISCONNECTED;
    			listener.OnError("Server currently unavailable... Switch to online later");
    		}
    	}
    	else if(runMode == TCP_CONNECTED)
    	{
    		// Guards against two sending loops. The finally block clears the flag however the loop
    		// ends.
    		if(running)
    		{
    			logTrace("Fail processing... already started");
    			return;
    		}

    		running = true;
    		// Starting the counter one ahead of lastCounter forces a listing on the first pass.
    		// That picks up messages queued while offline.
    		messageCounter = 1;
    		int lastCounter = 0;

    		try
    		{
    			while(connected)
    			{
    				try
    				{
    					if(messageCounter > lastCounter)
    					{
    						// The counter is read before listing. A queue() during the listing,
    						// such as an ack, raises messageCounter past the saved value and
    						// triggers another listing. Example: counter 3, listing runs, ack
    						// queued makes it 4, lastCounter becomes 3, and the next pass lists
    						// again.
    						int counter = messageCounter;
    						sendMode = MESSAGE_MODE;

    						// Secure mode lists the whole outbox; HTTP lists only the unsent
    						// messages. Both call back into this object with sendMode set to
    						// MESSAGE_MODE.
    						if(secureMode)
    							MessageStore.listMessages(MessageStore.outboxStoreName, this);
    						else
    							MessageStore.listUnsentMessages(this);

    						lastCounter = counter;
    					}

    					long now = System.currentTimeMillis();

    					// if secure mode and we haven't received a response in our
    					// socket timeout quit
						if(secureMode &&
   						   lastReceiveTime > connectTime &&
						   !needsRegistration)
						{
							// Example in secure mode: last send at t=100000 ms, last ack at
							// t=90000, now t=121000. 121000 - 100000 = 21000 > 20000, so the loop
							// stops and the socket is closed. Acks do not stamp lastReceiveTime,
							// so only non-ack sends arm this check.
							if(now - lastReceiveTime > getResponseTimeout())
							{
								running = false;
								listener.Trace("Timeout elapsed prior to getting Ack");
								tcpTransport.disconnect("Connection closed...");
								return;
							}
						}

    					// send a ping when the ping interval has elapsed
    					if(nextPingTime <= now)
    					{
    						// The ping is queued like any other message. nextPingTime is pushed
    						// ahead only once a message is actually sent or received.
    						byte [] subId = MessageStore.getBytes("Wext.SubscriberID", (byte [])null);
    						WextMessage msg = new WextMessage();
    						msg.version = 1;
    						msg.domain = 1;
    						msg.action = 126;
    						msg.sender.id = subId;
    						msg.headers.put("DeviceType", "General");
    						queue(msg);
    					}

    					// Sets the polling cadence: the outbox is checked about once a second on
    					// the socket and every two seconds over HTTP.
    					if(secureMode)
    						Thread.sleep(1000L);
    					else
    						Thread.sleep(2000L);
    				}
    				catch(InterruptedException ire)
    				{
    				}
    				catch(Exception e)
    				{
    					// Errors are reported and the loop keeps running while connected.
    					listener.OnError("Error while retrieving messages to send...");
    				}
    			}
    		}
    		finally
    		{
    			running = false;
    		}
    	}
	}

	private void sendSubscriberSignature() throws IOException
	{
		// The state is set before sending, so a reply that arrives quickly on the listener thread
		// already finds LOGON_SENT.
		connectState = LOGON_SENT;
		
		WextMessage msg = MessageFactory.createAliasRequest("0");
		// The logon is signed with the signature stored at registration.
		msg.sign(MessageStore.getBytes("Wext.SubscriberSignature", (byte [])null));
		
		if(secureMode)		
			tcpTransport.sendMessage(msg);
		else
			httpTransport.sendMessage(msg);

		// Both stamps start the clocks that connect() and the run loop compare against the
		// response timeout.
		lastSendTime = System.currentTimeMillis();
		lastReceiveTime = System.currentTimeMillis();
	}
	
	public final void connect(boolean secure)
	{
		// The mode is recorded even when the call is refused below, so it affects later pings and
		// timeouts.
		secureMode = secure;
		
		if(connected ||
		   connectState != DISCONNECTED ||
		   reconnecting)
		{
			long now = System.currentTimeMillis();

			// Only a logon stuck longer than the response timeout is torn down. Example:
			// LOGON_SENT with the last send 50 s ago. In secure mode 50000 > 20000, so the attempt
			// is dropped and the connect proceeds. Over HTTP 50000 < 120000, so the call is
			// refused with a trace.
			if(!connected &&
			   !reconnecting &&
			   connectState != DISCONNECTED &&
			   now - lastSendTime > getResponseTimeout())
			{
				tcpTransport.disconnect("");  // clean up
				connectState = DISCONNECTED;
			}
			else
			{
				listener.Trace("failed to manually connect. " + 
					      new Short(connectState).toString() + "," +
						  new Boolean(reconnecting).toString());
				return;
			}
		}
		
		listener.OnStartConnect();
		
		// Zero keeps lastReceiveTime below connectTime until the logon is sent. nextPingTime of
		// zero makes the first loop pass queue a ping.
		lastReceiveTime = 0L;
		connectTime = System.currentTimeMillis();
		nextPingTime = 0L;
		// runMode must be set before the thread starts, as run() reads it on entry.
		runMode = TCP_CONNECTING;
		Thread thread = new Thread (this);
		thread.start();
	}
	
	public final void disconnect()
	{
		// A no-op when not connected, including during a handshake or a reconnect.
		if (!connected)
        {
			return;
		}
		try
		{
			// Errors from closing are only traced. The flags below are reset regardless.
			tcpTransport.disconnect("");
		}
		catch (Exception e)
		{
			listener.Trace("Error on disconnection" + e.toString());
		}
		 
		connected = false;
		listener.OnDisconnect();
		connectState = DISCONNECTED;
	}

	public final void sendConfirmedRequest(String alias, String confirmationCode, String country)
	{
		try
		{
			if (!connected) {
				// rethrowUnchecked lets this checked Exception escape although the method declares
				// none, so callers receive a java.lang.Exception at runtime.
				throw new Exception("Must be connected for this operation");
	        }
			WextMessage confirmedwext = MessageFactory.createConfirmedRequest(alias, confirmationCode, secureMode, country);
			queue(confirmedwext);	
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}

	/**
	 * Sends one binary chunk to SYSTEM. The caller's requestId and PayloadNo identify which
	 * request and which chunk it belongs to.
	 */
	public final void sendAttachment (String requestId, byte[] data, String payloadNo)
	{
		try
		{
			if (!connected) {
				throw new Exception("Must be connected for this operation");
			}
			byte[] subId = MessageStore.getBytes("Wext.SubscriberID", (byte [])null);
			WextMessage msg = new WextMessage();
			msg.version = 1;
			msg.domain = 2;
			msg.action = 25;
			msg.sender.id = subId;
			msg.requestId = requestId;
			msg.headers.put("PayloadNo", payloadNo);
			msg.recipient.alias = "SYSTEM";
			msg.payloads = new ResponseData[1];
			msg.payloads[0] = new ResponseData();
			msg.payloads[0].isText = false;
			msg.payloads[0].payload = data;
			queue(msg);
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}
	
	/**
	 * The new alias and password are stored locally right after queueing, before any server reply.
	 * If queue() throws, neither is stored.
	 */
	public final void changeCredentials(String newAlias, String newpassword)
	{
		try
		{
			if (!connected) {
				throw new Exception("Must be connected for this operation");
	        }
			WextMessage msg = new WextMessage();
			msg.version = 1;
			msg.domain = 1;
			msg.action = 5;
			msg.recipient.alias = "SYSTEM";

			msg.headers.put("Alias", newAlias);
			msg.headers.put("Password", newpassword);
			msg.headers.put("DeviceType", "General");
			queue(msg);
			MessageStore.putString("Wext.Alias", newAlias);
			MessageStore.putString("Wext.Password", newpassword);
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}
	
	public final void confirmToken(String tr)
	{
		// Unlike most request methods here, which throw when offline, this one returns silently.
		if (!connected)
			return; 
		try
		{
			WextMessage msg = new WextMessage();
			msg.version = 1;
			msg.domain =  1;
			msg.action =  5;
			msg.recipient.alias = "SYSTEM";
			msg.headers.put("TR", tr);
			msg.headers.put("DeviceType", "General");
			queue(msg);
		}
		catch(Exception e)
		{
            listener.OnError("Error on token confirm " + e.toString());
		}
	}
	
	public final void resetClient()
	{
		try {
		    // needsRegistration is set and the application is closed even if the reset failed; the
		    // failure is only reported.
		    MessageStore.resetStores();
		}
		catch(Exception e){
            listener.OnError("Could not reset client: " + e.toString());
		}
		needsRegistration = true;
        listener.destroyApp(true);
	}
    
    public final String getDeviceInfo()
    {
        // Sizes are divided by 1000. Example: 2500000 bytes in use are shown as "2500". Totals
        // include storage used plus storage still available.
        String memoryUsed = new Long ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000L).toString();
        String memoryTotal = new Long ((Runtime.getRuntime().totalMemory()) / 1000L).toString();
        
        String storageUsed = new Long (MessageStore.getTotalSize() / 1000L).toString();
        String storageTotal = new Long ((MessageStore.getTotalSize() + MessageStore.getAvailableSize()) / 1000L).toString();

        return "Developer: Example Developer Ltd \n" +
        		"Application name:  Messenger\n" +
                "Version number: " + WextMessage.VERSION + "\n" +
    			"Number: " + MessageStore.getString("Wext.Alias", "") + "\n\n" +
                "\n\nMemory: " + memoryUsed + " of " + memoryTotal + " K\n" +
                "Storage Space: " + storageUsed + " of " + storageTotal + " K\n";
    }
    
    public final void dumpState(boolean within) {
        // dump current state settings
        StringBuffer sb = new StringBuffer (5000);
        sb.append ("Client State Dump\n");

        sb.append (getDeviceInfo());

        try {
            sb.append("phone.imei: " + System.getProperty("phone.imei") + "\n");
        } catch (Exception e) {}
        try {
            sb.append("microedition.encoding: " + System.getProperty("microedition.encoding") + "\n");
        } catch (Exception e) {}
        try {
            sb.append("microedition.platform: " + System.getProperty("microedition.platform") + "\n");
        } catch (Exception e) {}
        try {
            sb.append("microedition.locale: " + System.getProperty("microedition.locale") + "\n");
        } catch (Exception e) {}
        try {
            sb.append("microedition.profiles: " + System.getProperty("microedition.profiles") + "\n");
        } catch (Exception e) {}
        try {
            sb.append("microedition.configuration: " + System.getProperty("microedition.configuration") + "\n");
        } catch (Exception e) {}
        try {
            sb.append("video.snapshot.encodings:" + System.getProperty("video.snapshot.encodings") + "\n");
        } catch (Exception e) {}
        try {
      		// MMAPI's supported content types for the "capture" protocol are listed; a null result
      		// adds only the heading.
      		String[] types = Manager.getSupportedContentTypes("capture");
      		sb.append("Capture content types:\n");
      		if (types != null) {
      			for (int i=0; i < types.length; i++)
      				sb.append("     " + types[i] + "\n");
      		}
        } catch (Exception e) {}

        // When true, the store's own debug dump is appended. The server asks for this through the
        // M header in handleIncoming.
        if (within)
            MessageStore.appendDebugDump(sb);
        // The report goes out as an ordinary text message to a fixed recipient, so it is stored
        // and sent by the loop like any other.
        sendWext("5550100",sb.toString(),null,"","",null,false);
    }
    
    /**
     * Builds a profile update from the given fields and optional data. Callers include the
     * PIN-availability branch of handleIncoming.
     */
    public final void sendFields(Hashtable fields,byte[] data) {
		try
		{
			if (!connected) {
				throw new Exception ("Must be connected for this operation");
	        }
			
			byte[] subId = getSubscriberId();
			WextMessage msg = MessageFactory.createUpdateRequest(subId, fields, data);
			queue(msg);  // note that this will emit message back to caller
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
    }

	public final void register(String firstname, String lastname, String email, String receiveEmails) {
		try
		{
			if (!connected) {
				throw new Exception ("Must be connected for this operation");
	        }
			
			// This table becomes the message headers as it is, so the DeviceType entry added below
			// also lands in it.
			Hashtable fields = new Hashtable ();
			fields.put ("FN", firstname);
			fields.put ("LN", lastname);
			fields.put ("A_dffe37a5054a4938878ff7acef4724c9", email);
			fields.put ("A_cce3d6c6eca54b669cde0d596f258904", receiveEmails);
			
			// Only exactly "1" or "0" changes the local flag; other values leave it as it was. A
			// null value throws here, and the catch rethrows it.
			if(receiveEmails.compareTo("1") == 0)
				setReceiveEmails(true);
			else if(receiveEmails.compareTo("0") == 0)
				setReceiveEmails(false);
			
			byte[] subId = getSubscriberId();
			WextMessage msg = new WextMessage ();
			msg.sender.id = subId;
			msg.version = 1;
			msg.domain = 1;
			msg.action = 7;
			msg.recipient.alias = "SYSTEM";
			msg.headers = fields;
			msg.headers.put("DeviceType", "General");
			queue(msg);  // note that this will emit message back to caller
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}

	/**
	 * Asks SYSTEM for account information, tagged with the stored subscriber id.
	 */
	public final void requestAccountInfo()
	{
		try
		{
			if (!connected) {
				throw new Exception ("Must be connected for this operation");
	        }
			byte[] subId = getSubscriberId();
			WextMessage msg = new WextMessage ();
			msg.sender.id = subId;
			msg.version = 1;
			msg.domain = 1;
			msg.action = 8;
			msg.recipient.alias = "SYSTEM";
			msg.headers.put("DeviceType", "General");
			queue(msg);  // note that this will emit message back to caller
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}
	
	/**
	 * Unlike changeCredentials, nothing is stored locally; the old and new passwords travel only
	 * in headers.
	 */
	public final void changePassword(String oldpass, String newpass)
	{
		try
		{
			if (!connected) {
				throw new Exception ("Must be connected for this operation");
	        }
			byte[] subId = getSubscriberId();
			WextMessage msg = new WextMessage ();
			msg.sender.id = subId;
			msg.version = 1;
			msg.domain = 1;
			msg.action = 32;
			msg.recipient.alias = "SYSTEM";
			msg.headers.put("OldPassword",oldpass);
			msg.headers.put("NewPassword",newpass);
			msg.headers.put("DeviceType", "General");
			queue(msg);  // note that this will emit message back to caller
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}
	
	/**
	 * Does not require a connection: the message is stored as QUEUED and the sending loop picks it
	 * up later.
	 */
	public final void sendWext(String recipients, String payload, byte[] data, String attachmentSize, String contentType, String cor, boolean wextOut)
	{
        
		try 
		{
            try
            {
        		WextMessage store = MessageFactory.createSendMessage(MessageStore.getBytes("Wext.SubscriberID", (byte [])null), recipients, payload, isRequireReceipts(), data, attachmentSize, contentType, wextOut, false);
                // The OCID header carries the caller's correlation value when one is given.
                if (cor != null)
                    store.headers.put("OCID", cor);
                
                // mark the message as waiting to be sent
                store.status = WextMessage.STATUS_QUEUED;
        		
        		// unfinished messages are only placed in the queue store
        		if (store.headers.containsKey("unfinished")) 
        		{
        			// Messages marked unfinished are kept only in the outbox and never get a
        			// conversation copy.
        			MessageStore.storeMessage(MessageStore.outboxStoreName, store);
        		} 
        		else 
        		{
        			// sent message
        			int sentId = MessageStore.storeConversationMessage(store);

        			listener.OnMessage(MessageStore.convboxStoreName, store, store.getKey());
        			MessageStore.storeUnsentMessage(store, sentId);
        		}

        		// Unfinished messages and acks are not shown in the outbox view.
        		if (!store.headers.containsKey("unfinished") && !(store.domain == 1 && store.action == 127))
            		listener.OnMessage(MessageStore.outboxStoreName, store, store.getKey());
        		
        		// increase queue counter 
        		messageCounter++;

            }
            catch(Exception e)
            {
                // Any failure is wrapped with a "Failed to save message" prefix and rethrown
                // unchecked below.
                throw new Exception("Failed to save message" + e.toString());
            }
            
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}
	
	public final void sendInvite(String recipients, String invite, byte[] data, String foreCast, String blogTitle, boolean multimedia)
	{
		
		try 
		{
            try
            {
				byte[] subId = MessageStore.getBytes("Wext.SubscriberID", (byte [])null);
				boolean bReceipts = isRequireReceipts();
				boolean wextOut = false;
				String contentType = null;
				byte[] attachment = null;
				String wextBody = "Hi ";

				WextMessage store = new WextMessage();

				store.version = 1; 
				store.domain =  2; 
				store.action =  1; 
				store.sender.id = subId; 
				store.requestId = ""; 
				store.recipient.alias = "SYSTEM";
				store.headers.put("Recipients", recipients);
				store.headers.put("InvitationText", "Flag for server");
				
				String alias = MessageStore.getString("Wext.Alias", "");
				store.headers.put("ClientEdition", alias + "");

				if(bReceipts)
				{
					// Receipts are requested by the presence of an X header; its value is empty.
					store.headers.put("X","");
				}

				if(wextOut)
				{
					store.headers.put("WextOut", "");
				}

				if(attachment != null)
				{
					store.payloads = new ResponseData[2];
				}
				else
				{
					store.payloads = new ResponseData[1];
				}

				// The first payload is the text body, tagged T=B with a plain-text content type
				// and encoded in ByteWrapper.CHARSET. An attachment goes in the second slot tagged
				// T=A.
				store.payloads[0] = new ResponseData();
				store.payloads[0].isText = true;
				store.payloads[0].values = new Hashtable();
				store.payloads[0].values.put("T", "B");
				store.payloads[0].values.put("CT", "text/plain");
				store.payloads[0].payload = wextBody.getBytes(ByteWrapper.CHARSET);

				if(attachment != null)
				{
					store.payloads[1] = new ResponseData();
					store.payloads[1].isText = false;
					store.payloads[1].payload = attachment;
					store.payloads[1].values = new Hashtable();
					store.payloads[1].values.put("T", "A");
					store.payloads[1].values.put("CT", contentType);
				}
        		
        		store.headers.put("DeviceType", "General");

				// queue the invite
        		queue(store);

            }
            catch(Exception e)
            {
                throw new Exception("Failed to save message" + e.toString());
            }
            
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}


	
	/**
	 * Asks SYSTEM about a contact list, sent in the List and AttList headers. Errors are wrapped
	 * and rethrown unchecked.
	 */
	public final void checkWexters(String contacts, String phoneAttributes)
	{
		try
		{
			try
			{
				byte[] subId = MessageStore.getBytes("Wext.SubscriberID", (byte [])null);
				
				WextMessage m = new WextMessage(); 
				m.version = 1; 
				m.domain = 1; 
				m.action = 19; 
				m.recipient.alias = "SYSTEM";
				m.sender.id = subId;
				m.requestId = "";
				m.headers.put("List", contacts);
				m.headers.put("AttList", phoneAttributes);
				m.headers.put("DeviceType", "General");
				queue(m);  // note that this will emit message back to caller
			}
			catch(Exception e)
			{
				throw new Exception("Failed to check if contacts are wexters" + e.toString());
			}

		}
		catch(Throwable e)
		{
			throw rethrowUnchecked(e);
		}
	}

	public final void addContact(ContactInfo newContact)
	{

		try 
		{
			try
			{
				// The contact is saved before the listener hears about it, so the listener can
				// read it back from the store.
				MessageStore.addContact(newContact);
				listener.OnNewContactAdded(MessageStore.contactsStoreName, newContact);
			}
			catch(Exception e)
			{
				throw new Exception("Failed to save message" + e.toString());
			}

		}
		catch(Throwable e)
		{
			throw rethrowUnchecked(e);
		}
	}

	public final void sendSupportMessage(String messageText)
	{
		try 
		{
            try
            {
        		// The text gets the current time appended and goes to a fixed recipient.
        		WextMessage msg = MessageFactory.createSendMessage(MessageStore.getBytes("Wext.SubscriberID", (byte [])null), "5550100", messageText + "\n" + AttachmentSaver.formatDate(System.currentTimeMillis()), true, null, "", "", false, false);
        		// Marked local and stored only in the report box, so it is neither placed in the
        		// outbox nor counted for sending.
        		msg.status = WextMessage.STATUS_LOCAL;
        		msg.headers.put("NumRecips","1");
        		msg.headers.put("TR", "1");
        		MessageStore.storeMessage(MessageStore.reportboxStoreName, msg);
        		listener.OnMessage(MessageStore.reportboxStoreName, msg, msg.getKey());
            }
            catch(Exception e)
            {
                throw new Exception("Failed to save message" + e.toString());
            }
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}
	
	/**
	 * The common path for outgoing messages. The message is stored in the outbox as QUEUED, and
	 * the counter bump makes the sending loop list the outbox again.
	 */
	public final void queue(WextMessage msg)
	{
		// mark the message as waiting to be sent
		msg.status = WextMessage.STATUS_QUEUED;
		MessageStore.storeMessage(MessageStore.outboxStoreName, msg);
		
		// Acks are queued like other messages but never shown in the outbox view.
		if(!(msg.domain == 1 && msg.action == 127))
    		listener.OnMessage(MessageStore.outboxStoreName, msg, msg.getKey());
		
		// increase queue counter 
		messageCounter++;
	}

	public final void updateMessageStatus(String store, Object tag)
	{
		// The tag has the form "<record>-<component>". Example: "42-3" gives record 42. A tag
		// without a dash makes substring(0, -1) throw.
		String st = (String) tag;  
		
		// strip component id
		int nPos = st.indexOf("-");
		String recvId = st.substring(0, nPos); 
		
		int num = Integer.parseInt(recvId);
		
		WextMessage msg = MessageStore.readMessage(store, num);
		msg.read = true;
		MessageStore.replaceMessage(store, msg);
		listener.OnUpdateMessage(store, msg, tag, msg.getKey());
	}
	
	public final void openStore(String name)
	{
		currentStore = name;
		// BATCH_MODE makes the listing callbacks only display messages; currentStore tells them
		// which store the messages belong to.
		sendMode = BATCH_MODE;
		MessageStore.listMessages(name, this);
	}

	public static WextMessage loadMessage(String store, Object tag)
	{
		return MessageStore.loadMessage(store, (String)tag);
	}

	public final void onDisconnected(String reason)
	{
		// Setting reconnecting first makes connect() refuse manual attempts while this loop runs.
		connected = false;
		reconnecting = true;
		listener.OnDisconnect();
		long attempt = 0;
        int maxAttempts = 100;

        try 
        { 
        	getReconnectionIntervalMs();
            // Attempts are capped at the stored count, 500 by default, or at 100 if reading it
            // fails.
            maxAttempts = getReconnectionCount();
        } 
        catch (Exception e)
        {
        }
		
		// an empty reason means a deliberate disconnect, so no reconnection is attempted
		if(reason != "")
		{
			// retry every few seconds
			attempt = 0;
			while(reconnecting && !connected && attempt < maxAttempts)  
			{
				attempt++;
				// If reading the interval fails, backoff stays 0 and the next attempt follows
				// immediately.
				long backoff = 0;
				try 
                { 
					long extended = 3000;

                	// Each wait is the stored interval plus 3 s. With the default of 10 s that is
                	// 13000 ms.
                	backoff = getReconnectionIntervalMs() + extended;
                    listener.Trace("Reconnecting... Attempt " + new Long(attempt).toString() + " Backoff " + new Long(backoff/1000).toString());
                } 
                catch (Exception e)
                {
                	e.printStackTrace();
                }
    			try
    			{
    				// reconnecting is cleared while sleeping, so a manual connect() during the
    				// pause is accepted. The check below then skips the attempt if that connect
    				// succeeded.
    				reconnecting = false;
    				Thread.sleep(backoff);
    			}
    			catch(Exception e)
    			{
    			}

                // a connection may have been made while sleeping
				if(!connected) 				
				{
					reconnecting = true;

					boolean exception = false;
					try
					{
						// The state is reset so a half-finished earlier logon does not block this
						// attempt.
						connectState = DISCONNECTED;

						if(!connected && connectState == DISCONNECTED && reconnecting)
						{
							listener.OnStartConnect();
							// Unlike connect(), the receive stamp starts at now.
							lastReceiveTime = System.currentTimeMillis();
							connectTime = System.currentTimeMillis();
							nextPingTime = 0L;

							if(secureMode)
							{
								tcpTransport.connect(getServerIp(), getServerPort());
								tcpTransport.startListening(this);
							}
							else
							{
								String host = getServerIp();
								getServerPort();
								httpTransport.configure(this, host);
							}

							sendSubscriberSignature();
						}
						else
						{
							listener.Trace("failed to auto connect. " +
								      new Short(connectState).toString() + "," +
									  new Boolean(reconnecting).toString());
						}
					}
					catch(Exception e)
					{
						exception = true;
					}
					
					try
					{
						if(!exception)
						{
							// Allows 15 s for the handshake to finish. If it has not, the socket
							// is closed before the next attempt. With defaults each attempt takes
							// about 13 s + 15 s = 28 s.
							Thread.sleep(15000L);
							
							if(!connected)
								tcpTransport.disconnect("");
						}	
					}
					catch(Exception e)
					{
						// do nothing  
					}
				}
			} // while
			
			// Reported once, after all attempts are used up.
			if(!connected)
 				listener.OnError("Server connection lost... Switch to online later");
		}
		
		// Cleared on every way out, so connect() is accepted again afterwards.
		reconnecting = false;
	}
	
	private boolean isNewMessage(WextMessage msg)
	{
		// The ring of 20 ids is allocated on first use.
		if(recentMessageIds == null)
		{
			recentMessageIds = new byte[MAX_RECENT_IDS][];
			recentIndex = 0;			
		}
		
		int count = 0;
		int pos = recentIndex;
		
		// check to see that we haven't received this message yet
		do
		{
			// Scans all 20 slots backward from the newest entry. Example: with recentIndex 0, the
			// first slot checked is 19.
			if(--pos < 0)
				pos = MAX_RECENT_IDS-1;

			count++;

			if(HexUtil.bytesEqual(recentMessageIds[pos], msg.messageId))
				return false;			
		}
		while(count < MAX_RECENT_IDS);
		
		// add it to the list
		recentMessageIds[recentIndex++] = msg.messageId;
		
		if(recentIndex == MAX_RECENT_IDS)
			recentIndex = 0;
		
		return true;
	}
    
	/**
	 * Forwards attachment download progress to the listener unchanged.
	 */
	public final void reportAttachmentProgress(int progress, String text) 
	{
		listener.OnLoadingGetAttachment(progress,text);
	}

	public final void onProgress(int progress, String text)
	{
		reportAttachmentProgress(progress, text);
	}

	/**
	 * Entry point for messages delivered by either transport.
	 */
	public final void onMessage(WextMessage msg)
	{
		handleIncoming(msg);
	}

	/**
	 * Handles a message received from the server
	 * @param msg received message
	 */
	public final void handleIncoming(WextMessage msg)
	{
		// Handles one message from the server. During a handshake it only advances connectState.
		// Once connected it dispatches by domain and action, acks the message where required, then
		// sleeps for the flow-control interval.
		try
		{
			if(connected)
			{
				// Once connected, every message keeps the handshake state idle.
				connectState = DISCONNECTED;
			}
			else
			{
				// the first reply after the logon moves to CONNECTED, the next one completes the connection
				if(connectState == LOGON_SENT)
				{
					// The first reply after the logon is consumed here; it is neither dispatched
					// nor acked.
					connectState = CONNECTED;
					return;
				}
				if(connectState == CONNECTED)
				{
					// The second reply completes the connection. The RESEND_MODE listing returns
					// messages left in SENDING by an earlier connection to QUEUED. Only after that
					// does the sending thread start, so they are sent first.
					connected = true;
					nextPingTime = System.currentTimeMillis() + getPingIntervalMs();
					connectState = DISCONNECTED;
					sendMode = RESEND_MODE;
					MessageStore.listMessages(MessageStore.outboxStoreName, this);

					// Registered clients in secure mode also ask for their domain data on every
					// connect.
					if(!needsRegistration && secureMode)
						queue(MessageFactory.createDomainRequest(MessageStore.getBytes("Wext.SubscriberID", (byte [])null)));

					runMode = TCP_CONNECTED;
					new Thread(this).start();
					listener.OnConnect(secureMode);
					return;
				}
			}

			long now = System.currentTimeMillis();
			// Any received message postpones the next ping by one interval.
			nextPingTime = now + getPingIntervalMs();

			// "break handled" leaves the dispatch early but still reaches the ack and the
			// flow-control sleep below.
			handled:
			{
				if(msg.domain == 1 && msg.action == 52)
				{
					// status update of a contact
					try
					{
						String alias = "";
						String status = "";

						// Without an Alias header the status is stored under a key that ends in
						// "Wext.Status." alone.
						if(msg.headers.containsKey("Alias"))
							alias = (String) msg.headers.get("Alias");

						if(msg.headers.containsKey("Status"))
							status = (String) msg.headers.get("Status");

						MessageStore.putString("Wext.Status." + alias, status);
						listener.onStatusUpdated(msg);
					}
					catch(Exception e)
					{
					}
				}
				else if(msg.domain == 1 && msg.action == 9)
				{
					// profile received
					String firstName = (String) msg.headers.get("FN");
					String lastName = (String) msg.headers.get("LN");
					String email = (String) msg.headers.get("A_dffe37a5054a4938878ff7acef4724c9");
					String receiveEmails = (String) msg.headers.get("A_cce3d6c6eca54b669cde0d596f258904");
					String gender = (String) msg.headers.get("A_" + ProtocolConstants.GENDER_ATTRIBUTE);
					String birthDate = (String) msg.headers.get("A_" + ProtocolConstants.BIRTH_DATE_ATTRIBUTE);
					String status = (String) msg.headers.get("A_" + ProtocolConstants.STATUS_ATTRIBUTE);
					String interests = (String) msg.headers.get("A_" + ProtocolConstants.INTERESTS_ATTRIBUTE);
					String pin = (String) msg.headers.get("A_" + ProtocolConstants.PIN_ATTRIBUTE);

					// A missing receive-emails header is treated as "no" and clears the local
					// flag.
					boolean receive = true;
					if(receiveEmails == null)
					{
						receiveEmails = "no";
						receive = false;
					}
					if(firstName == null)
						firstName = "";
					if(lastName == null)
						lastName = "";
					if(email == null)
						email = "";
					if(pin == null)
						pin = "";
					if(gender == null)
						gender = "";

					MessageStore.putString("Wext.FirstName", firstName);
					MessageStore.putString("Wext.LastName", lastName);
					MessageStore.putString("Wext.Email", email);
					setReceiveEmails(receive);
					MessageStore.putString("Wext.Profile.ReceiveEmails", receiveEmails);
					MessageStore.putString("Wext.Profile.PIN", pin);

					// The PIN is marked as set only when one was received. An empty PIN leaves any
					// earlier mark in place.
					if(pin.compareTo("") != 0)
						MessageStore.putString("Wext.Profile.PIN.Set", "Yes");

					// birth date is year-month-day; one without both dashes is not stored
					if(birthDate != null && birthDate.indexOf('-') != birthDate.lastIndexOf('-'))
					{
						// Example: "1990-07-15" stores day 14 and month 6 (both counted from zero)
						// and year 1990, and "15" as the DOB text. Non-numeric parts are caught
						// and printed; the DOB text is still stored.
						int dash = birthDate.indexOf('-');
						String year = birthDate.substring(0, dash);
						String rest = birthDate.substring(dash + 1, birthDate.length());
						int dash2 = rest.indexOf('-');
						String month = rest.substring(0, dash2);
						String day = rest.substring(dash2 + 1, rest.length());

						try
						{
							MessageStore.putInt("Wext.Profile.DOB.Day", Integer.parseInt(day) - 1);
							MessageStore.putInt("Wext.Profile.DOB.Month", Integer.parseInt(month) - 1);
							MessageStore.putInt("Wext.Profile.DOB.Year", Integer.parseInt(year));
						}
						catch(Exception e)
						{
							System.out.println("error casting wlooo string is not integer ");
						}

						MessageStore.putString("Wext.Profile.DOB", day);
					}

					// Only "F" maps to 1; anything else, including a missing value, maps to 0.
					int genderValue = 0;
					if(gender.compareTo("F") == 0)
						genderValue = 1;

					MessageStore.putInt("Wext.Profile.Gender", genderValue);
					MessageStore.putString("Wext.Profile.Status", status);
					MessageStore.putString("Wext.Profile.Interests", interests);

					try
					{
						// A profile without a payload throws here; the exception is caught and the
						// stored picture is left as it was.
						MessageStore.putBytes("Wext.Profile.Pic", msg.payloads[0].payload);
					}
					catch(Exception e)
					{
						System.out.println("no image ");
					}

					try
					{
						listener.OnGetProfile(firstName, lastName, email, receiveEmails);
					}
					catch(Exception e)
					{
						System.out.println("hone fi error ");
					}

					// Marks the profile as loaded, so isProfileFirstTime returns false from now
					// on.
					MessageStore.putInt("Wext.ProfileFirstTime", 0);
				}
				else if(msg.domain == 2 && msg.action == 27)
				{
					// points received
					switchPoints = (String) msg.headers.get("SW") + " points";
					redeemedPoints = (String) msg.headers.get("RW") + " points";
					tafPoints = (String) msg.headers.get("TAF") + " points";
					tawPoints = (String) msg.headers.get("TAW") + " points";
					dpPoints = (String) msg.headers.get("DP") + " points";
					c10Points = (String) msg.headers.get("C10") + " points";
					c30Points = (String) msg.headers.get("C30") + " points";
					c60Points = (String) msg.headers.get("C60") + " points";
					totalPoints = (String) msg.headers.get("TP") + " points";
					listener.onGetPoint();
				}
				else if(msg.domain == 1 && msg.action == 48)
				{
					listener.onPinAVResponse(msg);

					// When the PIN is reported available ("1"), the locally stored PIN is sent as
					// a profile field. A missing AV header throws, and the outer catch then skips
					// the ack.
					String available = (String) msg.headers.get("AV");
					if(available.compareTo("1") == 0)
					{
						try
						{
							Hashtable fields = new Hashtable();
							String pin = MessageStore.getString("Wext.Profile.PIN", "");
							fields.put("A_" + ProtocolConstants.PIN_ATTRIBUTE, pin);
							MessageStore.putString("Wext.Profile.PIN.Set", "Yes");
							sendFields(fields, null);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else if(msg.domain == 1 && msg.action == 46)
				{
					listener.onViewFullWexterPicture(msg);
				}
				else if(msg.domain == 1 && msg.action == 127)
				{
					// ack from the server
					connectTime = now;

					if(isNewMessage(msg))
					{
						try
						{
							WextMessage queued;
							WextMessage original;

							try
							{
								// The first payload holds the outbox record number. handleMessage
								// and deliverMessage write that same number into each outgoing
								// messageId.
								int recordNo = ByteWrapper.bytesToInt(msg.payloads[0].payload);
								queued = MessageStore.readMessage(MessageStore.outboxStoreName, recordNo);
								original = MessageStore.loadMessage(MessageStore.outboxStoreName, queued.getKey());
							}
							catch(Exception e)
							{
								// An ack for an unknown record ends processing; acks themselves
								// are never acked.
								break handled;
							}

							listener.OnRemoveMessage(MessageStore.outboxStoreName, queued.getKey());

							// A message with a linked conversation copy has that copy marked SENT
							// and stamped with the server's SDT time. Afterwards its outbox entry
							// is deleted.
							if(original.headers.containsKey("UnsentStoreID"))
							{
								String storeId = (String) original.headers.get("UnsentStoreID");
								try
								{
									WextMessage sent = MessageStore.readMessage(MessageStore.convboxStoreName, Integer.parseInt(storeId));
									sent.status = WextMessage.STATUS_SENT;
									sent.headers.put("SDT", new Long(msg.statusData[0].timestamp).toString());
									String previousKey = sent.getKey();
									// The old conversation record is deleted and the updated copy
									// stored again. The listener gets both keys so it can replace
									// the old entry.
									MessageStore.deleteRecord(MessageStore.convboxStoreName, Integer.parseInt(storeId));
									sent.requestId = queued.requestId;
									sent.clientId = queued.clientId;
									MessageStore.replaceMessage(MessageStore.convboxStoreName, sent);
									listener.OnUpdateMessage(MessageStore.convboxStoreName, sent, previousKey, sent.getKey());
								}
								catch(Exception e)
								{
									System.out.println("the error is " + e.toString());
								}
								MessageStore.deleteMessage(MessageStore.outboxStoreName, queued.getKey());
							}
							else if(queued.domain == 2 && queued.action == 1
									&& ((String) queued.headers.get("Recipients")).compareTo("5550100") != 0)
							{
								MessageStore.deleteRecord(MessageStore.outboxStoreName, queued.recordId);
								queued.status = WextMessage.STATUS_SENT;
								queued.headers.put("SDT", new Long(msg.statusData[0].timestamp).toString());
								MessageStore.saveMessageToStore(MessageStore.convboxStoreName, queued);
								listener.OnMessage(MessageStore.convboxStoreName, queued, queued.getKey());
							}
							else
							{
								MessageStore.deleteMessage(MessageStore.outboxStoreName, queued.getKey());
							}
						}
						catch(Exception e)
						{
							listener.OnError("Failed to handle ack." + e.toString());
						}
					}
				}
				else
				{
					// Registration replies return early: no ack and no flow-control sleep.
					if(msg.domain == 1 && msg.action == 6)
					{
						handleRegistration(msg);
						return;
					}

					if(msg.domain == 1 && msg.action == 9)
					{
						if(isNewMessage(msg))
						{
							msg.status = WextMessage.STATUS_RECEIVED;
							MessageStore.storeMessage(MessageStore.convboxStoreName, msg);
							listener.OnMessage(MessageStore.convboxStoreName, msg, msg.getKey());
							MessageStore.putString("Wext.Alias", msg.recipient.alias);
							String blogId = (String) msg.headers.get("A_" + ProtocolConstants.BLOG_ID_ATTRIBUTE);
							String blogTitle = (String) msg.headers.get("A_" + ProtocolConstants.KEY_5);
							MessageStore.putString("Wext.BlogID", blogId);
							MessageStore.putString("Wext.BlogTitle", blogTitle);
							MessageStore.putInt("Wext.MaxTextWextLength", msg.getCharLimit());
							MessageStore.putInt("Wext.MaxAttachWextLength", msg.getAttachLimit());
							MessageStore.putInt("Wext.WextOutEnabled", msg.hasServiceKey());
							listener.OnProfileUpdated();
						}
					}
					else if(msg.domain == 1 && msg.action == 40)
					{
						listener.OnPasswordChanged();
					}
					else if(msg.domain == 1 && msg.action == 50)
					{
						listener.onAddWexterByPin(msg);
					}
					else if(msg.domain == 2 && msg.action == 2)
					{
						if(isNewMessage(msg))
						{
							// An unfinished message is shown as a live preview only. The final
							// version removes that preview and is stored.
							if(msg.headers.containsKey("unfinished"))
							{
								listener.onLiveWext(msg);
							}
							else
							{
								listener.deleteLiveWext(msg);
								msg.status = WextMessage.STATUS_RECEIVED;
								MessageStore.storeMessage(MessageStore.convboxStoreName, msg);
								listener.OnMessage(MessageStore.convboxStoreName, msg, msg.getKey());
							}
						}
					}
					else if(msg.domain == 2 && msg.action == 26)
					{
						// Attachment data arrives in the first payload and goes straight to the
						// listener without being stored.
						listener.OnGetAttachment(msg.payloads[0].payload, msg);
					}
					else if(msg.domain == 1 && msg.action == 20)
					{
						listener.OnRecieveWexterContacts(msg);
					}
					else if(msg.domain == 1 && msg.action == 10)
					{
						if(isNewMessage(msg))
						{
							msg.status = WextMessage.STATUS_RECEIVED;
							MessageStore.storeMessage(MessageStore.convboxStoreName, msg);
							listener.OnMessage(MessageStore.convboxStoreName, msg, msg.getKey());
						}
					}
					else if(msg.domain == 1 && msg.action == 123)
					{
						// server requests a state dump
						if(isNewMessage(msg))
						{
							// The M header asks for the store's debug dump to be included.
							if(msg.headers.containsKey("M"))
								dumpState(true);
							else
								dumpState(false);
						}
					}
					else if(msg.domain == 1 && msg.action == 124)
					{
						if(isNewMessage(msg))
						{
							msg.status = WextMessage.STATUS_RECEIVED;
							MessageStore.storeMessage(MessageStore.convboxStoreName, msg);
							listener.OnMessage(MessageStore.convboxStoreName, msg, msg.getKey());
						}
					}
					else if(msg.domain == 2 && msg.action == 4)
					{
						// delivery receipt
						if(isNewMessage(msg))
						{
							// Receipts are matched through sentMessageTags, which maps a requestId
							// to a conversation record number.
							if(MessageStore.sentMessageTags == null)
							{
								logTrace("Could not find any tags for receipt");
							}
							else
							{
								int recordNo = 0;
								Object tag = null;

								try
								{
									if((tag = MessageStore.sentMessageTags.get(msg.requestId)) == null)
									{
										logTrace("Could not find corresponding message for receipt:\r\n" + msg.toString());
										break handled;
									}
									recordNo = ((Integer) tag).intValue();
								}
								catch(Exception e)
								{
								}

								WextMessage sent;
								try
								{
									sent = MessageStore.readMessage(MessageStore.convboxStoreName, recordNo);
								}
								catch(Exception e)
								{
									// When the record cannot be read, the stale mapping is dropped
									// so later receipts for it stop retrying.
									MessageStore.sentMessageTags.remove(msg.requestId);
									logTrace("could not retrieve message:\n" + e.toString() + "\nID: " + ((Integer) tag).toString() + "\n" + msg.toString());
									break handled;
								}

								// WO receipts count in the WOR header: absent becomes "1", and "1"
								// becomes "2".
								if(msg.headers.containsKey("WO"))
								{
									if(sent.headers.containsKey("WOR"))
									{
										int count = Integer.parseInt((String) sent.headers.get("WOR"));
										sent.headers.put("WOR", new Integer(count + 1).toString());
									}
									else
									{
										sent.headers.put("WOR", "1");
									}
								}
								else
								{
									// Other receipts push the status to 11 or above. Example:
									// status 3 becomes 11, and a second receipt makes 12. The D
									// header is copied from the receipt.
									if(sent.status < 10)
										sent.status = 11;
									else
										sent.status++;

									sent.headers.put("D", msg.headers.get("D"));
								}

								String previousKey = sent.getKey();
								MessageStore.replaceMessage(MessageStore.convboxStoreName, sent);

								try
								{
									listener.OnUpdateMessage(MessageStore.convboxStoreName, sent, previousKey, sent.getKey());
								}
								catch(Exception e)
								{
									System.out.println("ERORR HERE ****************");
								}
							}
						}
					}
					else if(msg.domain == 1 && msg.action == 0)
					{
						// error reported by the server, optionally carrying the original message
						WextMessage original = null;
						// A server error may carry the failed message encoded in its first
						// payload. If decoding fails, the listener gets null instead.
						if(msg.hasPayloads())
						{
							try
							{
								original = new WextMessage(new ByteWrapper(msg.payloads[0].payload), (byte) 0);
							}
							catch(Exception e)
							{
							}
						}
						listener.OnWextError((String) msg.headers.get("ErrorCode"), (String) msg.headers.get("ErrorText"), original);
					}
					else
					{
						if(msg.domain == 1 && msg.action == 18)
						{
							handleRegistration(msg);
							return;
						}

						// A redirect closes the connection, stores the new host and port for
						// getServerIp and getServerPort, and reconnects in the same mode. A
						// non-numeric port throws before anything is stored.
						if(msg.domain == 1 && msg.action == 125)
						{
							// server redirect
							if(isNewMessage(msg))
							{
								disconnect();
								String server = (String) msg.headers.get("Server");
								int port = Integer.parseInt((String) msg.headers.get("Port"));
								MessageStore.putString("Wext.ServerIP", server);
								MessageStore.putInt("Wext.ServerPort", port);
								connect(secureMode);
							}
						}
						else if(isNewMessage(msg))
						{
							// Unrecognised messages are stored in the conversation box unchanged,
							// with no status set.
							MessageStore.storeMessage(MessageStore.convboxStoreName, msg);
							listener.OnMessage(MessageStore.convboxStoreName, msg, msg.getKey());
						}
					}
				}
			}

			// Every message reaching here is acked except acks themselves. A server error is acked
			// only when a subscriber id is stored and its ErrorCode is not "1". Example: code "7"
			// with an id stored is acked; code "1" is not.
			if((msg.domain != 1 || msg.action != 127)
			   && (msg.domain != 1 || msg.action != 0 || MessageStore.getBytes("Wext.SubscriberID", (byte [])null) != null)
			   && (msg.domain != 1 || msg.action != 0 || ((String) msg.headers.get("ErrorCode")).compareTo("1") != 0))
			{
				// acknowledge the received message
				byte [] subId = MessageStore.getBytes("Wext.SubscriberID", (byte [])null);
				byte [] ackId = msg.messageId;

				WextMessage ack = new WextMessage();
				ack.version = 1;
				ack.domain = 1;
				ack.action = 127;
				ack.sender.id = subId;
				ack.recipient.alias = "SYSTEM";
				ack.payloads = new ResponseData[1];
				ack.payloads[0] = new ResponseData();
				ack.payloads[0].isText = false;
				// The ack carries the received messageId as its payload and is sent by the loop
				// like any queued message.
				ack.payloads[0].payload = ackId;
				ack.headers.put("DeviceType", "General");
				queue(ack);
			}

			// Holds the caller for the flow-control interval, 500 ms by default, after each
			// message that reaches this point.
			Thread.sleep(getFlowControlIntervalMs());
		}
		catch(Exception e)
		{
			// Any exception skips both the ack and the sleep.
			listener.OnError("Error: " + e.toString());
		}
	}

	private void handleRegistration(WextMessage msg)
	{
		byte [] subscriberId = msg.recipient.id;
		byte [] signature = msg.payloads[0].payload;
		// MID is parsed before anything is stored, so a missing or non-numeric MID throws and
		// leaves the stored registration unchanged.
		long baseClientId = Long.parseLong((String) msg.headers.get("MID"));

		MessageStore.putBytes("Wext.SubscriberID", subscriberId);
		// This signature signs the logon and every message sent afterwards.
		MessageStore.putBytes("Wext.SubscriberSignature", signature);
		MessageStore.putLong("Wext.BaseClientID", baseClientId);
		MessageStore.putString("Wext.Alias", msg.recipient.alias);
		MessageStore.putString("Wext.Password", (String) msg.headers.get("Password"));

		needsRegistration = false;
		// Records which transport registration succeeded on; isTcp reads it back.
		setTcp(secureMode);

		if(secureMode)
			queue(MessageFactory.createDomainRequest(subscriberId));

		listener.OnRegistered();
	}
	
	/**
	 * Handles a single message read from the current store
	 */
	public final void handleMessage(WextMessage msg)
	{
		// Handles one message from a store listing. What it does depends on the sendMode set
		// before the listing.
		if(sendMode == BATCH_MODE)
		{
			if(msg.domain == 1 &&
	   		   msg.action == 127)
				; // don't output acks
			else
	    		listener.OnMessage(currentStore, msg, msg.getKey());
		}
		else if(sendMode == MESSAGE_MODE)
		{
			if(!connected)
			{
				return;
			}

			// Only QUEUED messages are sent. Those in SENDING wait for the RESEND pass of the next
			// handshake.
			if(msg.status != WextMessage.STATUS_QUEUED)
				return;

			// The step value is reported with any error, so the message shows how far delivery
			// got.
			String step = "0";

			try
			{
				step = "1";

	    		if(!(msg.domain == 1 && 
	    			 msg.action == 127))
				{
	    			// Marked SENDING before transmission. If the connection drops before the ack,
	    			// the next handshake's RESEND pass puts the message back to QUEUED.
	    			msg.status = WextMessage.STATUS_SENDING;
	    			String previousMessageId = (msg.getKey());
	    			step = "1.1";
	    			MessageStore.replaceMessage(MessageStore.outboxStoreName, msg);
	    			listener.OnUpdateMessage(MessageStore.outboxStoreName, msg, previousMessageId, msg.getKey());
				}

				step = "2";
				
				WextMessage realMessage; 
				
		        try
				{
					// The message to send is loaded again by key. If that fails, the outbox entry
					// is deleted so it is not listed again.
					realMessage = loadMessage(null, msg.getKey());
				}
				catch(Exception e2)
				{
					// the queued message could not be loaded
					listener.Trace("Real message not found " + e2.toString());
					MessageStore.deleteMessage(MessageStore.outboxStoreName, msg.getKey());
					return;
				}

				step = "3";

		        realMessage.requestId = msg.requestId;
				realMessage.clientId = msg.clientId;
				
				// The id is 16 bytes with the outbox record number written in. The server's ack
				// returns it, and handleIncoming reads it back. Example: record 42 is sent with 42
				// encoded in its id.
				byte [] msgId = new byte[16];
				ByteWrapper.writeIntInto(msg.recordId, msgId);
				realMessage.messageId = msgId;		
			
				step = "4";

				realMessage.sign(MessageStore.getBytes("Wext.SubscriberSignature", (byte [])null));
				
				try
				{
					if(secureMode)
						tcpTransport.sendMessage(realMessage);
					else
						httpTransport.sendMessage(realMessage);
				}
				catch(Exception e)
				{
					// A failed send leaves the message in SENDING until a later handshake resets
					// it.
					return;
				}

				// Acks do not stamp lastReceiveTime, so sending them never arms the ack timeout.
				if(!(realMessage.domain == 1 && realMessage.action == 127))
					lastReceiveTime = System.currentTimeMillis();

				nextPingTime = lastReceiveTime + getPingIntervalMs();

				step = "5";
								
				// delete temporary record
		        if((msg.domain == 1 && msg.action == 127))
		        	MessageStore.deleteMessage(MessageStore.outboxStoreName, msg.getKey());
			}	
			catch(Exception e)
			{
	            listener.OnError("Error on message delivery (" +  step + ") -  " + e.toString() + "\n" + new Byte(msg.domain).toString() + "-" + new Byte(msg.action).toString());
			}
		}
		else if(sendMode == RESEND_MODE)
		{
			// Puts messages left in SENDING back to QUEUED. The counter bump makes the loop list
			// them again.
			if(msg.status != WextMessage.STATUS_SENDING)
				return;
			
			// if we haven't put it back into main store put it back
			msg.status = WextMessage.STATUS_QUEUED;

			try
			{
	    		String previousMessageId = (msg.getKey());
	    		MessageStore.replaceMessage(MessageStore.outboxStoreName, msg);
	    		listener.OnUpdateMessage(MessageStore.outboxStoreName, msg, previousMessageId, msg.getKey());
	    		messageCounter++;  // count it again
			}
			catch(Exception e)
			{
				listener.Trace("Failed to reset status" + e.toString());
			}
		}
	}
	
	/**
	 * Delivers a list of messages all at once 
	 * @param messages - array of messages to be processed through to batch send
	 */
	public final void handleBatch(WextMessage[] messages)
	{
		// Batch form of handleMessage. The first pass applies the mode rules and, in MESSAGE_MODE,
		// keeps QUEUED messages by position. The second pass prepares them through deliverMessage
		// and sends them over HTTP in one call.
		WextMessage[] save = null;

		// preprocess
		int n = messages.length;
		save = new WextMessage[n];

		for(int i=0; i<n; i++)
		{
			WextMessage msg = messages[i];

			if(sendMode == BATCH_MODE)
			{
				if(msg.domain == 1 &&
		   		   msg.action == 127)
					; // don't output acks
				else
		    		listener.OnMessage(currentStore, msg, msg.getKey());
			}
			else if(sendMode == MESSAGE_MODE)
			{
				if(!connected)
				{
					// Going offline mid-batch abandons the whole batch before anything is sent.
					return;
				}

				if(msg.status != WextMessage.STATUS_QUEUED)
					continue;

				save[i] = msg;
			}
			else if(sendMode == RESEND_MODE)
			{
				if(msg.status != WextMessage.STATUS_SENDING)
					continue;

				// if we haven't put it back into main store put it back
				msg.status = WextMessage.STATUS_QUEUED;

				try
				{
		    		String previousMessageId = (msg.getKey());
		    		MessageStore.replaceMessage(MessageStore.outboxStoreName, msg);
		    		listener.OnUpdateMessage(MessageStore.outboxStoreName, msg, previousMessageId, msg.getKey());
		    		messageCounter++;  // count it again
				}
				catch(Exception e)
				{
					listener.Trace("Failed to reset status" + e.toString());
				}
			}
		}

		WextMessage[] list = new WextMessage[n];
		int count = 0;

		for(int i=0; i<n; i++)
		{
			// Unselected slots and messages that failed to prepare are both skipped.
			WextMessage msg = save[i] == null ? null : deliverMessage(save[i]);
			if(msg == null)
				continue;
			list[count++] = msg;

			if(!(msg.domain == 1 && msg.action == 127))
				lastReceiveTime = System.currentTimeMillis();

			try
			{
				nextPingTime = lastReceiveTime + getPingIntervalMs();
			}
			catch(Exception e)
			{
			}
		}

		// The list is trimmed to the prepared count. With none prepared, an empty array is passed
		// to sendBatch.
		WextMessage[] batch = new WextMessage[count];
		System.arraycopy(list, 0, batch, 0, count);
		try
		{
			httpTransport.sendBatch(batch);
		}
		catch(IOException e)
		{
			// The IOException reaches the caller unchecked, although this method declares none.
			throw rethrowUnchecked(e);
		}
	}
	
    /**
     * Prepares a message the same way handleMessage does but does not transmit it. It returns the
     * signed message, or null after reporting a failure.
     */
    private WextMessage deliverMessage (WextMessage msg)
    {
		String step = "0";

		try
        {
    		step = "1";

    		if(!(msg.domain == 1 &&
			   msg.action == 127))
			{
    			msg.status = WextMessage.STATUS_SENDING;
    			String previousMessageId = (msg.getKey());
    			
    			step = "1.1";
    			MessageStore.replaceMessage(MessageStore.outboxStoreName, msg);
    			listener.OnUpdateMessage(MessageStore.outboxStoreName, msg, previousMessageId, msg.getKey());
			}

    		step = "2";
    		
			WextMessage realMessage; 
			
	        try
			{
				realMessage = loadMessage(null, msg.getKey());

				step = "5";

				// delete temporary record
		        if((msg.domain == 1 && msg.action == 127))
		        	MessageStore.deleteMessage(MessageStore.outboxStoreName, msg.getKey());
			}
			catch(Exception e2)
			{
				// the queued message could not be loaded
				listener.Trace("Real message not found " + e2.toString());
				MessageStore.deleteMessage(MessageStore.outboxStoreName, msg.getKey());
				return null;
			}

			step = "6";

	        step = "3";

	        realMessage.requestId = msg.requestId;
			realMessage.clientId = msg.clientId;
			
			byte [] msgId = new byte[16];
			ByteWrapper.writeIntInto(msg.recordId, msgId);
			realMessage.messageId = msgId;		
		
	        step = "4";
	        
			realMessage.sign(MessageStore.getBytes("Wext.SubscriberSignature", (byte [])null));

	        return realMessage;

		}
		catch(Exception e)
		{
            listener.OnError("Error on message delivery (" +  step + ") -  " + e.toString() + "\n" + new Byte(msg.domain).toString() + "-" + new Byte(msg.action).toString());
		}
		
		return null;
    }
    
	public final void removeMessage(String store, String id)	
	{
		// Deletes from the store first, then tells the listener to drop the entry.
		MessageStore.deleteMessage(store, id);
		listener.OnRemoveMessage(store, id);
	}
	
	public final void removeMessages(String store, String[] ids)	
	{
		for(int i=0; i<ids.length; i++)
		{
			MessageStore.deleteMessage(store, ids[i]);
			listener.OnRemoveMessage(store, ids[i]);
		}
	}
	
	public final void clearMessages(TaggedList lbTarget, String store, String[] ids)	
	{
		// Entries are only marked as deleted, not removed. lbTarget is passed through so the
		// listener knows which list to clear.
		MessageStore.markMessagesDeleted(store, ids);
		listener.OnClearStore(store, lbTarget);
	}
	
	private void logTrace(String msg)
	{
		listener.Trace(msg);
	}

    public static boolean invokeUrl(WextMessage m, MessengerListener l) {
        // Hands the URL header to the platform and returns its result unchanged.
        boolean webUrl = l.PlatformInvoke((String)m.headers.get("URL"));
        return webUrl;
    }

    public final void sendPin(String pin) {
        // Queued without a connection check. Errors are printed, not passed to the caller.
        try
        {
            byte[] subId = MessageStore.getBytes("Wext.SubscriberID", (byte [])null);
            WextMessage msg = new WextMessage();
            msg.version = 1;
            msg.domain = 1;
            msg.action = 47;
            msg.recipient.alias = "SYSTEM";
            msg.sender.id = subId;
            msg.requestId = "";
            msg.headers.put("PIN", pin);
            msg.headers.put("DeviceType", "General");
            queue(msg);  // note that this will emit message back to caller
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void submitPinRegistration(String pin, String firstname, String lastname) {
        // Sends PIN and name to SYSTEM. Like sendPin, it only prints errors.
        try
        {
            byte[] subId = MessageStore.getBytes("Wext.SubscriberID", (byte [])null);
            WextMessage msg = new WextMessage();
            msg.version = 1;
            msg.domain = 1;
            msg.action = 49;
            msg.recipient.alias = "SYSTEM";
            msg.sender.id = subId;
            msg.requestId = "";
            msg.headers.put("PIN", pin);
            msg.headers.put("FN", firstname);
            msg.headers.put("LN", lastname);
            msg.headers.put("DeviceType", "General");
            queue(msg);  // note that this will emit message back to caller
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void requestFullPicture(String alias) {
        // Asks SYSTEM for a contact's full picture by alias. Like sendPin, it only prints errors.
        try
        {
            byte[] subId = MessageStore.getBytes("Wext.SubscriberID", (byte [])null);
            WextMessage msg = new WextMessage();
            msg.version = 1;
            msg.domain = 1;
            msg.action = 45;
            msg.recipient.alias = "SYSTEM";
            msg.sender.id = subId;
            msg.requestId = "";
            msg.headers.put("Alias", alias);
            msg.headers.put("DeviceType", "General");
            queue(msg);  // note that this will emit message back to caller
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // Java infers T as RuntimeException at each call site, so no checked exception needs
        // declaring. The cast is erased at runtime, and the original throwable propagates
        // unchanged. The return type lets callers write "throw rethrowUnchecked(e)".
        throw (T) thrown;
    }
}
