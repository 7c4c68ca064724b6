import java.util.Hashtable;

import javax.microedition.media.Manager;

public final class WextClient
	implements 
		    MessageSink, 
		    DialogListener, 
		    Runnable, 
		    MessageSink2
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
    private int reconnectionCount = 500;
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
    String totalPoints = "0 points";
    
	private MessengerListener listener;
	private SocketClient tcpTransport;
	private ServerConnection httpTransport;
	
	private long nextPingTime;
	
	// counter of queued messages, a change triggers a read of the queue
	private int messageCounter;
	
	private long connectTime;
	private long lastReceiveTime;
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
    private final static short LOGON_SENT   = 1;
    private final static short CONNECTED    = 2;
    private short connectState;
    
    // selects what the worker thread does when started
    private final static int TCP_CONNECTING   = 1;
    private final static int TCP_CONNECTED    = 2;
    private int runMode;
    
    // name of the store currently being listed
    private String currentStore;
    
	// synchronization flag between batch and single message mode 
    private final static int BATCH_MODE    = 0;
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
		try
		{
			return RecordStore.getInt("Wext.MsgRecordNum", 10);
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
			RecordStore.setInt("Wext.MsgRecordNum", size);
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
			RecordStore.setString("Wext.Drafts." + key, txt);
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
			return RecordStore.getString("Wext.Drafts." + extra, "");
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
		return RecordStore.getString("Wext.ServerIP", serverHost);
    }
	
	/**
	 * Get user Alias
	 * @return String
	 */
	public static String getAlias()
    {
		return RecordStore.getString("Wext.Alias", "");
	}
	
	/**
	 * Get Password
	 * @return String
	 */
	public static String getPassword()
    {
		return RecordStore.getString("Wext.Password", "");
	}

	/**
	 * Get Country
	 * @return  country
	 */
	public static String getCountry()
	{
		return RecordStore.getString("Wext.Country", "");
	}

	/**
	 * Get FirstName
	 * @return  firstname
	 */
	public static String getFirstName()
	{
		return RecordStore.getString("Wext.FirstName", "");
	}

	/**
	 * Get LastName
	 * @return  lastname
	 */
	public static String getLastName()
	{
		return RecordStore.getString("Wext.LastName", "");
	}
	
	/**
	 * Get email
	 * @return string email
	 */
	public static String getEmail()
	{
		return RecordStore.getString("Wext.Email", "");
	}
	/**
	 * Get the Server Port
	 * @return int
	 */
	public final int getServerPort()
    {
		return RecordStore.getInt("Wext.ServerPort", serverPort);
    }

	/**
	 * Get if this is a require receiptes person 
	 * @return true or false
	 */
	private static boolean isRequireReceipts()
	{
		int isRequireReceipts = RecordStore.getInt("Wext.RequireReceipts",1);
		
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
        int dynamicRecipients = RecordStore.getInt("Wext.DynamicRecipients", 0);
		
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
        int isTcp = RecordStore.getInt("Wext.IsTCP", 0);
		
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
		return RecordStore.getString("Wext.NewWextTone", "Beep");
	}
	
	/**
	 * Get the new user tone
	 * @return byte array
	 */
	public static byte[] getNewUserTone()
	{
		return RecordStore.getBytes("Wext.NewUserTone", (byte[])null);
	}
	
	/**
	 * Get the new wext vibration boolean
	 * @return bool
	 */
	public static boolean isNewWextVibrate()
	{
		int isNewWextVibrate = RecordStore.getInt("Wext.NewWextVibrate", 0);
		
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
		int isCloseOnAutoRestart = RecordStore.getInt("Wext.CloseOnAutoRestart", 1);	
		
		if (isCloseOnAutoRestart==1)
			return true;
		else
			return false;		
	}	

	public static boolean isFirstTime() {
		
		int isFirstTime = RecordStore.getInt("Wext.FirstTime", 1);	
		
		if (isFirstTime==1)
			return true;
		else
			return false;		
	}
	public static boolean isProfileFirstTime() {
		
		int isProfileFirstTime = RecordStore.getInt("Wext.ProfileFirstTime", 1);	
		
		if (isProfileFirstTime==1)
			return true;
		else
			return false;
	}

	public static boolean isReceiveEmails() {
		
		int isReceiveEmails = RecordStore.getInt("Wext.RecieveEmails", 1);	
		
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
		return secureMode ? 20000:120000;  
	}
	
	/**
	 * Get interval between reconnection attempts in milliseconds
	 * @return long
	 */
	private long getReconnectionIntervalMs()
    {
		return RecordStore.getLong("Wext.ReconnectionInterval", reconnectionInterval) * 1000L;
    }
	
	/**
	 * Get number of reconnection attempts
	 * @return int
	 */
	public final int getReconnectionCount()
    {
		return RecordStore.getInt("Wext.ReconnectionCount", reconnectionCount);
    }
	
	/**
	 * Get auto start time
	 * @return int
	 */
	public final int getAutoStartTime()
    {
		return RecordStore.getInt("Wext.AutoStartTime", autoStartTime);
    }
	
	/**
	 * Get the debug mode
	 * @return  debug mode
	 */
	public static int getDebugEnabled()
	{			
		return RecordStore.getInt("Wext.DebugEnabled", 0);
	}
	
	/**
	 * Get Ping Interval in milliseconds
	 * @return long
	 */
	public final long getPingIntervalMs()
    {
		long interval = 0;
		if(secureMode)
			interval = 	RecordStore.getLong("Wext.PingInterval", securePingSeconds);
		
		else
			interval = RecordStore.getLong("Wext.PingInterval", pingSeconds);

		    return interval* 1000L;
    }
	
	/**
	 * Get Flow Control Interval in milliseconds
	 * @return long
	 */
	public final long getFlowControlIntervalMs()
    {
		return RecordStore.getLong("Wext.FlowControlInterval", flowControlInterval);
    }
	
	/**
	 * Get subscriber id
	 * @return byte array
	 */
	public static byte[] getSubscriberId()
	{
		return RecordStore.getBytes("Wext.SubscriberID", (byte[])null);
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
		return RecordStore.getString(key, "");
	}
	
	/**
	 * Get generic integer setting
	 * @param key - key for setting
	 * @return int value
	 */
	public static int getSettingInt(String key)
	{
		return RecordStore.getIntValue(key);
	}
	
	/**
	 * Get new user tone name
	 * @return string
	 */
	public static String getNewUserToneName() {
		return RecordStore.getString("Wext.NewUserToneName", "");	
	}
	
	
	public static void setAlias(String alias)
	{
		RecordStore.setString("Wext.Alias", alias);
	}
	
	public static void setPassword(String password)
	{
		RecordStore.setString("Wext.Password", password);
	}

	public static void setCountry(String country)
	{
		RecordStore.setString("Wext.Country", country);
	}

	public static void setFirstName(String firstName)
	{
		RecordStore.setString("Wext.FirstName", firstName);
	}
	/**
	 * Set a generic string setting
	 * @param key setting key
	 * @param value string value for setting
	 */
	public static void setSetting(String key, String value)
	{
		RecordStore.setString(key, value);
	}

	/**
	 * Set a generic byte[] setting
	 * @param key setting key
	 * @param value byte value for setting
	 */
	public static void setBytes(String key, byte[] value)
	{
		RecordStore.setBytes(key, value);
	}

	/**
	 * get a generic byte[] setting
	 * @param key setting key
	 * @return byte value of setting
	 */
	public static byte[] getBytes(String key)
	{
		return RecordStore.getBytes(key, (byte[])null);
	}

	/**
	 * Get generic string setting
	 * @param key - key for setting
	 * @return string value
	 */
	public static String getSettingText(String key)
	{
		return RecordStore.getString(key, "");
	}
	
	public static void setSettingInt(String key, int value)
	{
		RecordStore.setInt(key, value);
	}
	public static void setLastName(String last)
	{
		RecordStore.setString("Wext.LastName", last);
	}
	public static void setEmail(String email)
	{
		RecordStore.setString("Wext.Email", email);
	}
	public static void setRequireReceipts(boolean b)
	{
		RecordStore.setInt("Wext.RequireReceipts", b ? 1 : 0);
	}	
	private static void setReceiveEmails(boolean b)
	{
		RecordStore.setInt("Wext.RecieveEmails", b ? 1 : 0);
	}

    public static void setNewWextVibrate(boolean b)
	{
		RecordStore.setInt("Wext.NewWextVibrate", b ? 1 : 0);
	}
    
    public static void setCloseOnAutoRestart(boolean b)
	{
		RecordStore.setInt("Wext.CloseOnAutoRestart", b ? 1 : 0);
	}
	
	public static void setDynamicRecipients(boolean b)
    {
        RecordStore.setInt("Wext.DynamicRecipients", b ? 1 : 0);
    }

    public static void setTcp(boolean b)
    {
        RecordStore.setInt("Wext.IsTCP", b ? 1 : 0);
    }
	
	/**
	 * Set new wext tone
	 * @param value - tone name
	 */
	public static void setNewWextTone(String value)
	{
		RecordStore.setString("Wext.NewWextTone", value);
	}
	
	/**
	 * Set new user tone
	 * @param value - user tone byte array
	 * @param name - user tone name
	 */
	public static void setNewUserTone(byte[] value, String name)
	{
		RecordStore.setBytes("Wext.NewUserTone" , value);
		RecordStore.setString("Wext.NewUserToneName", name);
	}
	
	/**
	 * Set new server ip
	 * @param value
	 */
	public static void setServerIp(String value)
	{
		RecordStore.setString("Wext.ServerIP", value);		
	}
	
	/**
	 * Set new server port
	 * @param value
	 */
	public static void setServerPort(int value)
	{
		RecordStore.setInt("Wext.ServerPort", value);		
	}

	/**
	 * Set reconn interval
	 * @param value
	 */
	public static void setReconnectionInterval(int value)
	{
		RecordStore.setInt("Wext.ReconnectionInterval", value);		
	}
	
	/**
	 * Set auto start time
	 * @param value
	 */
	public static void setAutoStartTime(int value)
	{
		RecordStore.setInt("Wext.AutoStartTime", value);		
	}
	
	/**
	 * Set reconn count
	 * @param value
	 */
	public static void setReconnectionCount(long value)
	{
		RecordStore.setLong("Wext.ReconnectionCount", value);		
	}
	
	/**
	 * Set ack timeout
	 * @param value
	 */
	public static void setAckTimeout(int value)
	{
		RecordStore.setInt("Wext.AckTimeout", value);		
	}
	
	public static void setDebugEnabled(int value)
	{
        RecordStore.setInt("Wext.DebugEnabled", value);
	}
	
	public static void setFirstTime(boolean b) {
		RecordStore.setInt("Wext.FirstTime", 0);
	}
	public static void setProfileFirstTime(boolean b) {
		RecordStore.setInt("Wext.ProfileFirstTime", 0);
	}	
	
	/**
	 * Set ping interval
	 * @param value
	 */
	public static void setPingInterval(long value)
	{
		RecordStore.setLong("Wext.PingInterval", value);		
	}
	
	/**
	 * Set flow control interval
	 * @param value
	 */
	public static void setFlowControlInterval(long value)
	{
		RecordStore.setLong("Wext.FlowControlInterval", value);		
	}
	
	////////////////////////////////////////////////////////////
	
	
	public WextClient(MessengerListener l)
	{
		new Object();
		
		listener = l;
	}
	
	public final void initialize()
	{
        connected = false;
        needsRegistration = true;
        reconnecting = false;
        running = false;
        secureMode = false;
        
		RecordStore.init(listener);

		tcpTransport = new SocketClient();
		httpTransport = new ServerConnection();
	
		if(RecordStore.getBytes("Wext.SubscriberID", (byte [])null) != null)
		{
			needsRegistration = false;
		}
	}
	
	public final void run()
	{
    	if(runMode == TCP_CONNECTING)
    	{
    		if(connected) 
    			return;

    		try
    		{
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
    		catch(Exception e)
    		{
    			connectState = DISCONNECTED;
    			listener.OnError("Server currently unavailable... Switch to online later");
    		}
    	}
    	else if(runMode == TCP_CONNECTED)
    	{
    		if(running)
    		{
    			logTrace("Fail processing... already started");
    			return;
    		}

    		running = true;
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
    						int counter = messageCounter;
    						sendMode = MESSAGE_MODE;

    						if(secureMode)
    							RecordStore.readStore(RecordStore.queueStore, this);
    						else
    							RecordStore.readBatch(this);

    						lastCounter = counter;
    					}

    					long now = System.currentTimeMillis();

    					// if secure mode and we haven't received a response in our
    					// socket timeout quit
						if(secureMode &&
   						   lastReceiveTime > connectTime &&
						   !needsRegistration)
						{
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
    						byte [] subId = RecordStore.getBytes("Wext.SubscriberID", (byte [])null);
    						Message msg = new Message();
    						msg.version = 1;
    						msg.type = 1;
    						msg.command = 126;
    						msg.sender.id = subId;
    						msg.properties.put("DeviceType", "General");
    						queue(msg);
    					}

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

	private void sendSubscriberSignature()
	{
		connectState = LOGON_SENT;
		
		Message msg = MessageFactory.createAliasRequest("0");
		msg.sign(RecordStore.getBytes("Wext.SubscriberSignature", (byte [])null));
		
		if(secureMode)		
			tcpTransport.sendMessage(msg);
		else
			httpTransport.sendMessage(msg);

		lastSendTime = System.currentTimeMillis();
		lastReceiveTime = System.currentTimeMillis();
	}
	
	public final void connect(boolean secure)
	{
		secureMode = secure;
		
		if(connected ||
		   connectState != DISCONNECTED ||
		   reconnecting)
		{
			long now = System.currentTimeMillis();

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
		
		lastReceiveTime = 0L;
		connectTime = System.currentTimeMillis();
		nextPingTime = 0L;
		runMode = TCP_CONNECTING;
		Thread thread = new Thread (this);
		thread.start();
	}
	
	public final void disconnect()
	{
		if (!connected)
        {
			return;
		}
		try
		{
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

	public final void sendMessage(String recipients, String payload, String subject)
	{
		try
		{
			if (!connected) {
				throw new Exception("Must be connected for this operation");
	        }
			Message confirmedwext = MessageFactory.createConfirmedRequest(recipients, payload, secureMode, subject);
			queue(confirmedwext);	
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}

	public final void sendAttachment (String requestId, byte[] data, String payloadNo)
	{
		try
		{
			if (!connected) {
				throw new Exception("Must be connected for this operation");
			}
			byte[] subId = RecordStore.getBytes("Wext.SubscriberID", (byte [])null);
			Message msg = new Message();
			msg.version = 1;
			msg.type = 2;
			msg.command = 25;
			msg.sender.id = subId;
			msg.requestId = requestId;
			msg.properties.put("PayloadNo", payloadNo);
			msg.recipient.alias = "SYSTEM";
			msg.attachments = new Attachment[1];
			msg.attachments[0] = new Attachment();
			msg.attachments[0].isText = false;
			msg.attachments[0].data = data;
			queue(msg);
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}
	
	public final void changeCredentials(String newAlias, String newpassword)
	{
		try
		{
			if (!connected) {
				throw new Exception("Must be connected for this operation");
	        }
			Message msg = new Message();
			msg.version = 1;
			msg.type = 1;
			msg.command = 5;
			msg.recipient.alias = "SYSTEM";

			msg.properties.put("Alias", newAlias);
			msg.properties.put("Password", newpassword);
			msg.properties.put("DeviceType", "General");
			queue(msg);
			RecordStore.setString("Wext.Alias", newAlias);
			RecordStore.setString("Wext.Password", newpassword);
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}
	
	public final void confirmToken(String tr)
	{
		if (!connected)
			return; 
		try
		{
			Message msg = new Message();
			msg.version = 1;
			msg.type =  1;
			msg.command =  5;
			msg.recipient.alias = "SYSTEM";
			msg.properties.put("TR", tr);
			msg.properties.put("DeviceType", "General");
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
		    RecordStore.reset();
		}
		catch(Exception e){
            listener.OnError("Could not reset client: " + e.toString());
		}
		needsRegistration = true;
        listener.destroyApp(true);
	}
    
    public final String getDeviceInfo()
    {
        String memoryUsed = new Long ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000L).toString();
        String memoryTotal = new Long ((Runtime.getRuntime().totalMemory()) / 1000L).toString();
        
        String storageUsed = new Long (RecordStore.getUsedStorage() / 1000L).toString();
        String storageTotal = new Long ((RecordStore.getUsedStorage() + RecordStore.getFreeStorage()) / 1000L).toString();

        return "Developer: Example Developer Ltd \n" +
        		"Application name:  Messenger\n" +
                "Version number: " + Message.VERSION + "\n" +
    			"Number: " + RecordStore.getString("Wext.Alias", "") + "\n\n" +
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
      		String[] types = Manager.getSupportedContentTypes("capture");
      		sb.append("Capture content types:\n");
      		if (types != null) {
      			for (int i=0; i < types.length; i++)
      				sb.append("     " + types[i] + "\n");
      		}
        } catch (Exception e) {}

        if (within)
            RecordStore.appendDebugInfo(sb);
        sendWext("5550100",sb.toString(),null,"","",null,false);
    }
    
    public final void sendFields(Hashtable fields,byte[] data) {
		try
		{
			if (!connected) {
				throw new Exception ("Must be connected for this operation");
	        }
			
			byte[] subId = getSubscriberId();
			Message msg = MessageFactory.createUpdateRequest(subId, fields, data);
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
			
			Hashtable fields = new Hashtable ();
			fields.put ("FN", firstname);
			fields.put ("LN", lastname);
			fields.put ("A_dffe37a5054a4938878ff7acef4724c9", email);
			fields.put ("A_1fe94431ae6c4d0a99b7cc6e4286d6b8", receiveEmails);
			
			if(receiveEmails.compareTo("1") == 0)
				setReceiveEmails(true);
			else if(receiveEmails.compareTo("0") == 0)
				setReceiveEmails(false);
			
			byte[] subId = getSubscriberId();
			Message msg = new Message ();
			msg.sender.id = subId;
			msg.version = 1;
			msg.type = 1;
			msg.command = 7;
			msg.recipient.alias = "SYSTEM";
			msg.properties = fields;
			msg.properties.put("DeviceType", "General");
			queue(msg);  // note that this will emit message back to caller
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}

	public final void requestAccountInfo()
	{
		try
		{
			if (!connected) {
				throw new Exception ("Must be connected for this operation");
	        }
			byte[] subId = getSubscriberId();
			Message msg = new Message ();
			msg.sender.id = subId;
			msg.version = 1;
			msg.type = 1;
			msg.command = 8;
			msg.recipient.alias = "SYSTEM";
			msg.properties.put("DeviceType", "General");
			queue(msg);  // note that this will emit message back to caller
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}
	
	public final void changePassword(String oldpass, String newpass)
	{
		try
		{
			if (!connected) {
				throw new Exception ("Must be connected for this operation");
	        }
			byte[] subId = getSubscriberId();
			Message msg = new Message ();
			msg.sender.id = subId;
			msg.version = 1;
			msg.type = 1;
			msg.command = 32;
			msg.recipient.alias = "SYSTEM";
			msg.properties.put("OldPassword",oldpass);
			msg.properties.put("NewPassword",newpass);
			msg.properties.put("DeviceType", "General");
			queue(msg);  // note that this will emit message back to caller
		}
		catch(Throwable e)
        {
            throw rethrowUnchecked(e);
        }
	}
	
	public final void sendWext(String recipients, String payload, byte[] data, String subject, String cid, String cor, boolean anon)
	{
        
		try 
		{
            try
            {
        		Message store = MessageFactory.createSendMessage(RecordStore.getBytes("Wext.SubscriberID", (byte [])null), recipients, payload, isRequireReceipts(), data, subject, cid, anon, false);
                if (cor != null)
                    store.properties.put("OCID", cor);
                
                // mark the message as waiting to be sent
                store.status = Message.STATUS_QUEUED;
        		
        		// unfinished messages are only placed in the queue store
        		if (store.properties.containsKey("unfinished")) 
        		{
        			RecordStore.addMessage(RecordStore.queueStore, store);
        		} 
        		else 
        		{
        			// sent message
        			int sentId = RecordStore.addSentMessage(store);

        			listener.OnMessage(RecordStore.messageStore, store, store.getKey());
        			RecordStore.trackReceipt(store, sentId);
        		}

        		if (!store.properties.containsKey("unfinished") && !(store.type == 1 && store.command == 127))
            		listener.OnMessage(RecordStore.queueStore, store, store.getKey());
        		
        		// increase queue counter 
        		messageCounter++;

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
	
	public final void sendInvite(String recipients, String invite, byte[] data, String foreCast, String blogTitle, boolean multimedia)
	{
		
		try 
		{
            try
            {
				byte[] subId = RecordStore.getBytes("Wext.SubscriberID", (byte [])null);
				boolean bReceipts = isRequireReceipts();
				boolean wextOut = false;
				String contentType = null;
				byte[] attachment = null;
				String wextBody = "Hi ";

				Message store = new Message();

				store.version = 1; 
				store.type =  2; 
				store.command =  1; 
				store.sender.id = subId; 
				store.requestId = ""; 
				store.recipient.alias = "SYSTEM";
				store.properties.put("Recipients", recipients);
				store.properties.put("InvitationText", "Flag for server");
				
				String alias = RecordStore.getString("Wext.Alias", "");
				store.properties.put("ClientEdition", alias + "");

				if(bReceipts)
				{
					store.properties.put("X","");
				}

				if(wextOut)
				{
					store.properties.put("WextOut", "");
				}

				if(attachment != null)
				{
					store.attachments = new Attachment[2];
				}
				else
				{
					store.attachments = new Attachment[1];
				}

				store.attachments[0] = new Attachment();
				store.attachments[0].isText = true;
				store.attachments[0].headers = new Hashtable();
				store.attachments[0].headers.put("T", "B");
				store.attachments[0].headers.put("CT", "text/plain");
				store.attachments[0].data = wextBody.getBytes(ByteWrapper.CHARSET);

				if(attachment != null)
				{
					store.attachments[1] = new Attachment();
					store.attachments[1].isText = false;
					store.attachments[1].data = attachment;
					store.attachments[1].headers = new Hashtable();
					store.attachments[1].headers.put("T", "A");
					store.attachments[1].headers.put("CT", contentType);
				}
        		
        		store.properties.put("DeviceType", "General");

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


	
	public final void checkWexters(String contacts, String phoneAttributes)
	{
		try
		{
			try
			{
				byte[] subId = RecordStore.getBytes("Wext.SubscriberID", (byte [])null);
				
				Message m = new Message(); 
				m.version = 1; 
				m.type = 1; 
				m.command = 19; 
				m.recipient.alias = "SYSTEM";
				m.sender.id = subId;
				m.requestId = "";
				m.properties.put("List", contacts);
				m.properties.put("AttList", phoneAttributes);
				m.properties.put("DeviceType", "General");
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
				RecordStore.addContact(newContact);
				listener.OnNewContactAdded(RecordStore.contactStore, newContact);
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
        		Message msg = MessageFactory.createSendMessage(RecordStore.getBytes("Wext.SubscriberID", (byte [])null), "5550100", messageText + "\n" + AttachmentFile.formatTime(System.currentTimeMillis()), true, null, "", "", false, false);
        		msg.status = Message.STATUS_LOCAL;
        		msg.properties.put("NumRecips","1");
        		msg.properties.put("TR", "1");
        		RecordStore.addMessage(RecordStore.supportStore, msg);
        		listener.OnMessage(RecordStore.supportStore, msg, msg.getKey());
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
	
	public final void queue(Message msg)
	{
		// mark the message as waiting to be sent
		msg.status = Message.STATUS_QUEUED;
		RecordStore.addMessage(RecordStore.queueStore, msg);
		
		if(!(msg.type == 1 && msg.command == 127))
    		listener.OnMessage(RecordStore.queueStore, msg, msg.getKey());
		
		// increase queue counter 
		messageCounter++;
	}

	public final void updateMessageStatus(String store, Object tag)
	{
		String st = (String) tag;  
		
		// strip component id
		int nPos = st.indexOf("-");
		String recvId = st.substring(0, nPos); 
		
		int num = Integer.parseInt(recvId);
		
		Message msg = RecordStore.getMessage(store, num);
		msg.read = true;
		RecordStore.updateMessage(store, msg);
		listener.OnUpdateMessage(store, msg, tag, msg.getKey());
	}
	
	public final void openStore(String name)
	{
		currentStore = name;
		sendMode = BATCH_MODE;
		RecordStore.readStore(name, this);
	}

	public static Message loadMessage(String store, Object tag)
	{
		return RecordStore.loadMessage(store, (String)tag);
	}

	public final void onMessage(String obj)
	{
		connected = false;
		reconnecting = true;
		listener.OnDisconnect();
		long autoStart = 0;
        int maxAttempts = 100;

        try 
        { 
        	getReconnectionIntervalMs();
            maxAttempts = getReconnectionCount();
        } 
        catch (Exception e)
        {
        }
		
		// an empty reason means a deliberate disconnect, so no reconnection is attempted
		if(obj != "")
		{
			// retry every few seconds
			autoStart = 0;
			while(reconnecting && !connected && autoStart < maxAttempts)  
			{
				autoStart++;
				long backoff = 0;
				try 
                { 
					long extended = 3000;

                	backoff = getReconnectionIntervalMs() + extended;
                    listener.Trace("Reconnecting... Attempt " + new Long(autoStart).toString() + " Backoff " + new Long(backoff/1000).toString());
                } 
                catch (Exception e)
                {
                	e.printStackTrace();
                }
    			try
    			{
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
						connectState = DISCONNECTED;

						if(!connected && connectState == DISCONNECTED && reconnecting)
						{
							listener.OnStartConnect();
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
			
			if(!connected)
 				listener.OnError("Server connection lost... Switch to online later");
		}
		
		reconnecting = false;
	}
	
	private boolean isNewMessage(Message msg)
	{
		if(recentMessageIds == null)
		{
			recentMessageIds = new byte[MAX_RECENT_IDS][];
			recentIndex = 0;			
			return true;
		}
		
		int count = 0;
		int pos = recentIndex;
		
		// check to see that we haven't received this message yet
		do
		{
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
    
	public final void onClose(int _eventId, String _messageId) 
	{
		listener.OnLoadingGetAttachment(_eventId,_messageId);
	}

	/**
	 * Handles a message received from the server
	 * @param msg received message
	 */
	public final void handleIncoming(Message msg)
	{
		try
		{
			if(connected)
			{
				connectState = DISCONNECTED;
			}
			else
			{
				// the first reply after the logon moves to CONNECTED, the next one completes the connection
				if(connectState == LOGON_SENT)
				{
					connectState = CONNECTED;
					return;
				}
				if(connectState == CONNECTED)
				{
					connected = true;
					nextPingTime = System.currentTimeMillis() + getPingIntervalMs();
					connectState = DISCONNECTED;
					sendMode = RESEND_MODE;
					RecordStore.readStore(RecordStore.queueStore, this);

					if(!needsRegistration && secureMode)
						queue(MessageFactory.createSessionRequest(RecordStore.getBytes("Wext.SubscriberID", (byte [])null)));

					runMode = TCP_CONNECTED;
					new Thread(this).start();
					listener.OnConnect(secureMode);
					return;
				}
			}

			long now = System.currentTimeMillis();
			nextPingTime = now + getPingIntervalMs();

			handled:
			{
				if(msg.type == 1 && msg.command == 52)
				{
					// status update of a contact
					try
					{
						String alias = "";
						String status = "";

						if(msg.properties.containsKey("Alias"))
							alias = (String) msg.properties.get("Alias");

						if(msg.properties.containsKey("Status"))
							status = (String) msg.properties.get("Status");

						RecordStore.setString("Wext.Status." + alias, status);
						listener.onStatusUpdated(msg);
					}
					catch(Exception e)
					{
					}
				}
				else if(msg.type == 1 && msg.command == 9)
				{
					// profile received
					String firstName = (String) msg.properties.get("FN");
					String lastName = (String) msg.properties.get("LN");
					String email = (String) msg.properties.get("A_dffe37a5054a4938878ff7acef4724c9");
					String receiveEmails = (String) msg.properties.get("A_cce3d6c6eca54b669cde0d596f258904");
					String gender = (String) msg.properties.get("A_" + ProfileAttributes.gender);
					String birthDate = (String) msg.properties.get("A_" + ProfileAttributes.birthDate);
					String status = (String) msg.properties.get("A_" + ProfileAttributes.status);
					String interests = (String) msg.properties.get("A_" + ProfileAttributes.interests);
					String pin = (String) msg.properties.get("A_" + ProfileAttributes.pin);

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

					RecordStore.setString("Wext.FirstName", firstName);
					RecordStore.setString("Wext.LastName", lastName);
					RecordStore.setString("Wext.Email", email);
					setReceiveEmails(receive);
					RecordStore.setString("Wext.Profile.ReceiveEmails", receiveEmails);
					RecordStore.setString("Wext.Profile.PIN", pin);

					if(pin.compareTo("") != 0)
						RecordStore.setString("Wext.Profile.PIN.Set", "Yes");

					// birth date is year-month-day
					int dash = birthDate.indexOf('-');
					String year = birthDate.substring(0, dash);
					String rest = birthDate.substring(dash + 1, birthDate.length());
					int dash2 = rest.indexOf('-');
					String month = rest.substring(0, dash2);
					String day = rest.substring(dash2 + 1, rest.length());

					try
					{
						RecordStore.setInt("Wext.Profile.DOB.Day", Integer.parseInt(day) - 1);
						RecordStore.setInt("Wext.Profile.DOB.Month", Integer.parseInt(month) - 1);
						RecordStore.setInt("Wext.Profile.DOB.Year", Integer.parseInt(year));
					}
					catch(Exception e)
					{
						System.out.println("error casting wlooo string is not integer ");
					}

					RecordStore.setString("Wext.Profile.DOB", day);

					int genderValue = 0;
					if(gender.compareTo("F") == 0)
						genderValue = 1;

					RecordStore.setInt("Wext.Profile.Gender", genderValue);
					RecordStore.setString("Wext.Profile.Status", status);
					RecordStore.setString("Wext.Profile.Interests", interests);

					try
					{
						RecordStore.setBytes("Wext.Profile.Pic", msg.attachments[0].data);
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

					RecordStore.setInt("Wext.ProfileFirstTime", 0);
				}
				else if(msg.type == 2 && msg.command == 27)
				{
					// points received
					switchPoints = (String) msg.properties.get("SW") + " points";
					redeemedPoints = (String) msg.properties.get("RW") + " points";
					tafPoints = (String) msg.properties.get("TAF") + " points";
					tawPoints = (String) msg.properties.get("TAW") + " points";
					dpPoints = (String) msg.properties.get("DP") + " points";
					c10Points = (String) msg.properties.get("C10") + " points";
					c30Points = (String) msg.properties.get("C30") + " points";
					c60Points = (String) msg.properties.get("C60") + " points";
					totalPoints = (String) msg.properties.get("TP") + " points";
					listener.onGetPoint();
				}
				else if(msg.type == 1 && msg.command == 48)
				{
					listener.onPinAVResponse(msg);

					String available = (String) msg.properties.get("AV");
					if(available.compareTo("1") == 0)
					{
						try
						{
							Hashtable fields = new Hashtable();
							String pin = RecordStore.getString("Wext.Profile.PIN", "");
							fields.put("A_" + ProfileAttributes.pin, pin);
							RecordStore.setString("Wext.Profile.PIN.Set", "Yes");
							sendFields(fields, null);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else if(msg.type == 1 && msg.command == 46)
				{
					listener.onViewFullWexterPicture(msg);
				}
				else if(msg.type == 1 && msg.command == 127)
				{
					// ack from the server
					connectTime = now;

					if(isNewMessage(msg))
					{
						try
						{
							Message queued;
							Message original;

							try
							{
								int recordNo = ByteWrapper.toInt(msg.attachments[0].data);
								queued = RecordStore.getMessage(RecordStore.queueStore, recordNo);
								original = RecordStore.loadMessage(RecordStore.queueStore, queued.getKey());
							}
							catch(Exception e)
							{
								break handled;
							}

							listener.OnRemoveMessage(RecordStore.queueStore, queued.getKey());

							if(original.properties.containsKey("UnsentStoreID"))
							{
								String storeId = (String) original.properties.get("UnsentStoreID");
								try
								{
									Message sent = RecordStore.getMessage(RecordStore.messageStore, Integer.parseInt(storeId));
									sent.status = Message.STATUS_SENT;
									sent.retryCount = 0;
									sent.properties.put("SDT", new Long(msg.timestamps[0].time).toString());
									String previousKey = sent.getKey();
									RecordStore.deleteRecord(RecordStore.messageStore, Integer.parseInt(storeId));
									sent.requestId = queued.requestId;
									sent.uniqueId = queued.uniqueId;
									RecordStore.updateMessage(RecordStore.messageStore, sent);
									listener.OnUpdateMessage(RecordStore.messageStore, sent, previousKey, sent.getKey());
								}
								catch(Exception e)
								{
									System.out.println("the error is " + e.toString());
								}
								RecordStore.deleteMessage(RecordStore.queueStore, queued.uniqueId);
							}
							else if(queued.type == 2 && queued.command == 1
									&& ((String) queued.properties.get("Recipients")).compareTo("5550100") != 0)
							{
								RecordStore.deleteMessage(RecordStore.queueStore, queued.uniqueId);
								queued.status = Message.STATUS_SENT;
								queued.retryCount = 0;
								queued.properties.put("SDT", new Long(msg.timestamps[0].time).toString());
								RecordStore.insertMessage(RecordStore.messageStore, queued);
								listener.OnMessage(RecordStore.messageStore, queued, queued.getKey());
							}
							else
							{
								RecordStore.deleteMessage(RecordStore.queueStore, queued.getKey());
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
					if(msg.type == 1 && msg.command == 6)
					{
						handleRegistration(msg);
						return;
					}

					if(msg.type == 1 && msg.command == 9)
					{
						if(isNewMessage(msg))
						{
							msg.status = 0;
							RecordStore.addMessage(RecordStore.messageStore, msg);
							listener.OnMessage(RecordStore.messageStore, msg, msg.getKey());
							RecordStore.setString("Wext.Alias", msg.recipient.alias);
							String blogId = (String) msg.properties.get("A_" + ProfileAttributes.blogId);
							String blogTitle = (String) msg.properties.get("A_" + ProfileAttributes.blogTitle);
							RecordStore.setString("Wext.BlogID", blogId);
							RecordStore.setString("Wext.BlogTitle", blogTitle);
							RecordStore.setInt("Wext.MaxTextWextLength", msg.getMaxTextLength());
							RecordStore.setInt("Wext.MaxAttachWextLength", msg.getMaxAttachLength());
							RecordStore.setInt("Wext.WextOutEnabled", msg.getWextOutEnabled());
							listener.OnProfileUpdated();
						}
					}
					else if(msg.type == 1 && msg.command == 40)
					{
						listener.OnPasswordChanged();
					}
					else if(msg.type == 1 && msg.command == 50)
					{
						listener.onAddWexterByPin(msg);
					}
					else if(msg.type == 2 && msg.command == 2)
					{
						if(isNewMessage(msg))
						{
							if(msg.properties.containsKey("unfinished"))
							{
								listener.onLiveWext(msg);
							}
							else
							{
								listener.deleteLiveWext(msg);
								msg.status = 0;
								RecordStore.addMessage(RecordStore.messageStore, msg);
								listener.OnMessage(RecordStore.messageStore, msg, msg.getKey());
							}
						}
					}
					else if(msg.type == 2 && msg.command == 26)
					{
						listener.OnGetAttachment(msg.attachments[0].data, msg);
					}
					else if(msg.type == 1 && msg.command == 20)
					{
						listener.OnRecieveWexterContacts(msg);
					}
					else if(msg.type == 1 && msg.command == 10)
					{
						if(isNewMessage(msg))
						{
							msg.status = 0;
							RecordStore.addMessage(RecordStore.messageStore, msg);
							listener.OnMessage(RecordStore.messageStore, msg, msg.getKey());
						}
					}
					else if(msg.type == 1 && msg.command == 123)
					{
						// server requests a state dump
						if(isNewMessage(msg))
						{
							if(msg.properties.contains("M"))
								dumpState(true);
							else
								dumpState(false);
						}
					}
					else if(msg.type == 1 && msg.command == 124)
					{
						if(isNewMessage(msg))
						{
							msg.status = 0;
							RecordStore.addMessage(RecordStore.messageStore, msg);
							listener.OnMessage(RecordStore.messageStore, msg, msg.getKey());
						}
					}
					else if(msg.type == 2 && msg.command == 4)
					{
						// delivery receipt
						if(isNewMessage(msg))
						{
							if(RecordStore.receiptTags == null)
							{
								logTrace("Could not find any tags for receipt");
							}
							else
							{
								int recordNo = 0;
								Object tag = null;

								try
								{
									if((tag = RecordStore.receiptTags.get(msg.requestId)) == null)
									{
										logTrace("Could not find corresponding message for receipt:\r\n" + msg.toString());
										break handled;
									}
									recordNo = ((Integer) tag).intValue();
								}
								catch(Exception e)
								{
								}

								Message sent;
								try
								{
									sent = RecordStore.getMessage(RecordStore.messageStore, recordNo);
								}
								catch(Exception e)
								{
									RecordStore.receiptTags.remove(msg.requestId);
									logTrace("could not retrieve message:\n" + e.toString() + "\nID: " + ((Integer) tag).toString() + "\n" + msg.toString());
									break handled;
								}

								if(msg.properties.containsKey("WO"))
								{
									if(sent.properties.containsKey("WOR"))
									{
										int count = Integer.parseInt((String) sent.properties.get("WOR"));
										sent.properties.put("WOR", new Integer(count + 1).toString());
									}
									else
									{
										sent.properties.put("WOR", "1");
									}
								}
								else
								{
									if(sent.status < 10)
										sent.status = 11;
									else
										sent.status++;

									sent.properties.put("D", msg.properties.get("D"));
								}

								String previousKey = sent.getKey();
								RecordStore.updateMessage(RecordStore.messageStore, sent);

								try
								{
									listener.OnUpdateMessage(RecordStore.messageStore, sent, previousKey, sent.getKey());
								}
								catch(Exception e)
								{
									System.out.println("ERORR HERE ****************");
								}
							}
						}
					}
					else if(msg.type == 1 && msg.command == 0)
					{
						// error reported by the server, optionally carrying the original message
						Message original = null;
						if(msg.hasAttachments())
						{
							try
							{
								original = new Message(new ByteWrapper(msg.attachments[0].data), (byte) 0);
							}
							catch(Exception e)
							{
							}
						}
						listener.OnWextError((String) msg.properties.get("ErrorCode"), (String) msg.properties.get("ErrorText"), original);
					}
					else
					{
						if(msg.type == 1 && msg.command == 18)
						{
							handleRegistration(msg);
							return;
						}

						if(msg.type == 1 && msg.command == 125)
						{
							// server redirect
							if(isNewMessage(msg))
							{
								disconnect();
								String server = (String) msg.properties.get("Server");
								int port = Integer.parseInt((String) msg.properties.get("Port"));
								RecordStore.setString("Wext.ServerIP", server);
								RecordStore.setInt("Wext.ServerPort", port);
								connect(secureMode);
							}
						}
						else if(isNewMessage(msg))
						{
							RecordStore.addMessage(RecordStore.messageStore, msg);
							listener.OnMessage(RecordStore.messageStore, msg, msg.getKey());
						}
					}
				}
			}

			if((msg.type != 1 || msg.command != 127)
			   && (msg.type != 1 || msg.command != 0 || RecordStore.getBytes("Wext.SubscriberID", (byte [])null) != null)
			   && (msg.type != 1 || msg.command != 0 || ((String) msg.properties.get("ErrorCode")).compareTo("1") != 0))
			{
				// acknowledge the received message
				byte [] subId = RecordStore.getBytes("Wext.SubscriberID", (byte [])null);
				byte [] ackId = msg.messageId;

				Message ack = new Message();
				ack.version = 1;
				ack.type = 1;
				ack.command = 127;
				ack.sender.id = subId;
				ack.recipient.alias = "SYSTEM";
				ack.attachments = new Attachment[1];
				ack.attachments[0] = new Attachment();
				ack.attachments[0].isText = false;
				ack.attachments[0].data = ackId;
				ack.properties.put("DeviceType", "General");
				queue(ack);
			}

			Thread.sleep(getFlowControlIntervalMs());
		}
		catch(Exception e)
		{
			listener.OnError("Error: " + e.toString());
		}
	}

	private void handleRegistration(Message msg)
	{
		byte [] subscriberId = msg.recipient.id;
		byte [] signature = msg.attachments[0].data;
		long baseClientId = Long.parseLong((String) msg.properties.get("MID"));

		RecordStore.setBytes("Wext.SubscriberID", subscriberId);
		RecordStore.setBytes("Wext.SubscriberSignature", signature);
		RecordStore.setLong("Wext.BaseClientID", baseClientId);
		RecordStore.setString("Wext.Alias", msg.recipient.alias);
		RecordStore.setString("Wext.Password", (String) msg.properties.get("Password"));

		needsRegistration = false;
		setTcp(secureMode);

		if(secureMode)
			queue(MessageFactory.createSessionRequest(subscriberId));

		listener.OnRegistered();
	}
	
	/**
	 * Handles a single message read from the current store
	 */
	public final void handleMessage(Message msg)
	{
		if(sendMode == BATCH_MODE)
		{
			if(msg.type == 1 &&
	   		   msg.command == 127)
				; // don't output acks
			else
	    		listener.OnMessage(currentStore, msg, msg.getKey());
		}
		else if(sendMode == MESSAGE_MODE)
		{
			if(!connected)
			{
				new Boolean(true);
				return;
			}

			if(msg.status != Message.STATUS_QUEUED)
				return;

			String step = "0";

			try
			{
				step = "1";

	    		if(!(msg.type == 1 && 
	    			 msg.command == 127))
				{
	    			msg.status = Message.STATUS_SENDING;
	    			String previousMessageId = (msg.getKey());
	    			step = "1.1";
	    			RecordStore.updateMessage(RecordStore.queueStore, msg);
	    			listener.OnUpdateMessage(RecordStore.queueStore, msg, previousMessageId, msg.getKey());
				}

				step = "2";
				
				Message realMessage; 
				
		        try
				{
					realMessage = loadMessage(null, msg.getKey());
				}
				catch(Exception e2)
				{
					// the queued message could not be loaded
					listener.Trace("Real message not found " + e2.toString());
					RecordStore.deleteMessage(RecordStore.queueStore, msg.getKey());
					return;
				}

				step = "3";

		        realMessage.requestId = msg.requestId;
				realMessage.deliveryInfo = msg.deliveryInfo;
				
				byte [] msgId = new byte[16];
				ByteWrapper.decodeInto(msg.uniqueId, msgId);
				realMessage.messageId = msgId;		
			
				step = "4";

				realMessage.sign(RecordStore.getBytes("Wext.SubscriberSignature", (byte [])null));
				
				try
				{
					if(secureMode)
						tcpTransport.sendMessage(realMessage);
					else
						httpTransport.sendMessage(realMessage);
				}
				catch(Exception e)
				{
					return;
				}

				if(!(realMessage.type == 1 && realMessage.command == 127))
					lastReceiveTime = System.currentTimeMillis();

				nextPingTime = lastReceiveTime + getPingIntervalMs();

				step = "5";
								
				// delete temporary record
		        if((msg.type == 1 && msg.command == 127))
		        	RecordStore.deleteMessage(RecordStore.queueStore, msg.getKey());
			}	
			catch(Exception e)
			{
	            listener.OnError("Error on message delivery (" +  step + ") -  " + e.toString() + "\n" + new Byte(msg.type).toString() + "-" + new Byte(msg.command).toString());
			}
		}
		else if(sendMode == RESEND_MODE)
		{
			if(msg.status != Message.STATUS_SENDING)
				return;
			
			// if we haven't put it back into main store put it back
			msg.status = Message.STATUS_QUEUED;

			try
			{
	    		String previousMessageId = (msg.getKey());
	    		RecordStore.updateMessage(RecordStore.queueStore, msg);
	    		listener.OnUpdateMessage(RecordStore.queueStore, msg, previousMessageId, msg.getKey());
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
	public final void handleBatch(Message[] messages)
	{
		Message[] save = null;

		// preprocess
		int n = messages.length;
		save = new Message[n];

		for(int i=0; i<n; i++)
		{
			Message msg = messages[i];

			if(sendMode == BATCH_MODE)
			{
				if(msg.type == 1 &&
		   		   msg.command == 127)
					; // don't output acks
				else
		    		listener.OnMessage(currentStore, msg, msg.getKey());
			}
			else if(sendMode == MESSAGE_MODE)
			{
				if(!connected)
				{
					new Boolean(true);
					return;
				}

				if(msg.status != Message.STATUS_QUEUED)
					continue;

				save[i] = msg;
			}
			else if(sendMode == RESEND_MODE)
			{
				if(msg.status != Message.STATUS_SENDING)
					continue;

				// if we haven't put it back into main store put it back
				msg.status = Message.STATUS_QUEUED;

				try
				{
		    		String previousMessageId = (msg.getKey());
		    		RecordStore.updateMessage(RecordStore.queueStore, msg);
		    		listener.OnUpdateMessage(RecordStore.queueStore, msg, previousMessageId, msg.getKey());
		    		messageCounter++;  // count it again
				}
				catch(Exception e)
				{
					listener.Trace("Failed to reset status" + e.toString());
				}
			}
		}

		Message[] list = new Message[n];

		for(int i=0; i<n; i++)
		{
			Message msg = deliverMessage(save[i]);
			list[i] = msg;

			if(!(msg.type == 1 && msg.command == 127))
				lastReceiveTime = System.currentTimeMillis();

			try
			{
				nextPingTime = lastReceiveTime + getPingIntervalMs();
			}
			catch(Exception e)
			{
			}
		}

		httpTransport.sendBatch(list);
	}
	
    private Message deliverMessage (Message msg)
    {
		String step = "0";

		try
        {
    		step = "1";

    		if(!(msg.type == 1 &&
			   msg.command == 127))
			{
    			msg.status = Message.STATUS_SENDING;
    			String previousMessageId = (msg.getKey());
    			
    			step = "1.1";
    			RecordStore.updateMessage(RecordStore.queueStore, msg);
    			listener.OnUpdateMessage(RecordStore.queueStore, msg, previousMessageId, msg.getKey());
			}

    		step = "2";
    		
			Message realMessage; 
			
	        try
			{
				realMessage = loadMessage(null, msg.getKey());

				step = "5";

				// delete temporary record
		        if((msg.type == 1 && msg.command == 127))
		        	RecordStore.deleteMessage(RecordStore.queueStore, msg.getKey());
			}
			catch(Exception e2)
			{
				// the queued message could not be loaded
				listener.Trace("Real message not found " + e2.toString());
				RecordStore.deleteMessage(RecordStore.queueStore, msg.getKey());
				return null;
			}

			step = "6";

	        step = "3";

	        realMessage.requestId = msg.requestId;
			realMessage.deliveryInfo = msg.deliveryInfo;
			
			byte [] msgId = new byte[16];
			ByteWrapper.decodeInto(msg.uniqueId, msgId);
			realMessage.messageId = msgId;		
		
	        step = "4";
	        
			realMessage.sign(RecordStore.getBytes("Wext.SubscriberSignature", (byte [])null));

	        return realMessage;

		}
		catch(Exception e)
		{
            listener.OnError("Error on message delivery (" +  step + ") -  " + e.toString() + "\n" + new Byte(msg.type).toString() + "-" + new Byte(msg.command).toString());
		}
		
		return null;
    }
    
	public final void removeMessage(String store, String id)	
	{
		RecordStore.deleteMessage(store, id);
		listener.OnRemoveMessage(store, id);
	}
	
	public final void removeMessages(String store, String[] ids)	
	{
		for(int i=0; i<ids.length; i++)
		{
			RecordStore.deleteMessage(store, ids[i]);
			listener.OnRemoveMessage(store, ids[i]);
		}
	}
	
	public final void clearMessages(TaggedList lbTarget, String store, String[] ids)	
	{
		RecordStore.clearMessages(store, ids);
		listener.OnClearStore(store, lbTarget);
	}
	
	private void logTrace(String msg)
	{
		listener.Trace(msg);
	}

    public static boolean invokeUrl(Message m, MessengerListener l) {
        boolean webUrl = l.PlatformInvoke((String)m.properties.get("URL"));
        return webUrl;
    }

    public final void sendPin(String pin) {
        try
        {
            byte[] subId = RecordStore.getBytes("Wext.SubscriberID", (byte [])null);
            Message msg = new Message();
            msg.version = 1;
            msg.type = 1;
            msg.command = 47;
            msg.recipient.alias = "SYSTEM";
            msg.sender.id = subId;
            msg.requestId = "";
            msg.properties.put("PIN", pin);
            msg.properties.put("DeviceType", "General");
            queue(msg);  // note that this will emit message back to caller
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void submitPinRegistration(String pin, String firstname, String lastname) {
        try
        {
            byte[] subId = RecordStore.getBytes("Wext.SubscriberID", (byte [])null);
            Message msg = new Message();
            msg.version = 1;
            msg.type = 1;
            msg.command = 49;
            msg.recipient.alias = "SYSTEM";
            msg.sender.id = subId;
            msg.requestId = "";
            msg.properties.put("PIN", pin);
            msg.properties.put("FN", firstname);
            msg.properties.put("LN", lastname);
            msg.properties.put("DeviceType", "General");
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
        throw (T) thrown;
    }
}
