/*
 * Sends Wext messages to a server by HTTP POST and passes the replies to a ResultListener. connect
 * only builds the URL and stores the listener, so it must run before send or sendAll, and each
 * send then opens its own connection. A request body is one count byte followed by, for each
 * message, a 4-byte length from ByteWrapper.intToBytes and the serialized bytes. Replies use the
 * same framing and are parsed by readResponse and readMessage. The connection and both streams are
 * kept in shared fields, which close releases.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class WextHttpClient
{
    /**
     * Connection and streams of the request in progress; the synchronized send methods share them
     * and close releases them.
     */
    private HttpConnection cl;
    private OutputStream OS;
    private InputStream IS;
    private ResultListener listener = null;
    private String url;
    /**
     * Set by connect and by each send, cleared by close; while it is false, close returns at once,
     * so a second close does nothing.
     */
    private boolean connected = false;
    
    private void close()
    {
    	if(!connected)return;   	    	
    	connected = false;
        try{
      
            if (cl != null)
            {
                try{             
                    // Each stream is closed in its own try, so a failure here, for example when IS
                    // is still null, does not stop the connection from closing.
                    OS.close();
                }catch(Exception e){}

                try{
                	IS.close();
                }catch(Exception e){}

                cl.close(); 
                cl = null;

            }
        }
        catch (Exception e){}
    }      
    
    public final void connect(ResultListener listener,String host){
    	// Port 80 and path /Wext are fixed and only the host varies; no connection is opened here.
    	url = "http://"+host+":"+"80"+"/"+"Wext";
    	connected = true;
    	this.listener = listener;
    }
    
    public synchronized final void sendAll(WextMessage[] wms) throws IOException
    {	        	
    	connected = true;

        try
        {
            cl = (HttpConnection)Connector.open(url);
            cl.setRequestMethod("POST");
            cl.setRequestProperty("Accept_Language", "en-US");
            cl.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
              
            OS = cl.openOutputStream();
            byte wmCount = (byte) wms.length;
            synchronized(OS)
            {
                OS.write(wmCount);
                for (int i = 0; i < wmCount; i++)
                {
                    byte[] data = wms[i].serialize();
                    OS.write(ByteWrapper.intToBytes(data.length));
                    OS.write(data, 0, data.length);
                }

                OS.flush();
                //close
                OS.close(); 
            }
              
            // Replies are read only for HTTP 200; any other code closes the connection without
            // reading and without raising an error.
            if (cl.getResponseCode() == HttpConnection.HTTP_OK)
            {
                IS = cl.openInputStream();
                // With getCount false, every reply message goes to listener.onMessage.
                readResponse(IS,false);
            }    	            	  	            

            this.close();        
            
        }
        catch (Exception e)
        {
            this.close();
            // Any failure, including one from serialize, closes the connection first and is then
            // rethrown as an IOException.
            throw new IOException(e.toString());
        }
    }    
    
    public synchronized final int send(WextMessage message) throws IOException{
    	// The reply is read with getCount false, so the count returned here is 0 and reply
    	// messages reach the listener instead.
    	return sendMessage(message,false);
    }
    
    private synchronized final int sendMessage(WextMessage wm,boolean getCount) throws IOException
    {	        	
    	connected = true;

        try
        {
            cl = (HttpConnection)Connector.open(url);
            cl.setRequestMethod("POST");
            cl.setRequestProperty("Accept_Language", "en-US");
            cl.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
              
            OS = cl.openOutputStream();

            byte[] data = wm.serialize();
            synchronized(OS)
            {
                // Same framing as sendAll, with a count of 1.
                OS.write(1);
                OS.write(ByteWrapper.intToBytes(data.length));
                OS.write(data, 0, data.length);
                OS.flush();
                //close
                OS.close(); 
            }
              
            if (cl.getResponseCode() == HttpConnection.HTTP_OK)
            {
                IS = cl.openInputStream();
                int count = readResponse(IS,false);
                this.close();
                return count;
            }    	            	  	            

            this.close();        
            
        }
        catch (Exception e)
        {
            this.close();
            throw new IOException(e.toString());
        }
        
        return 0;
    }
    
    private final int readMessage(InputStream is, boolean getCount) throws IOException
    {
        try
        {        	        	            
            // Each message is a 4-byte length header followed by the message body
            byte[] header = new byte[4];
            // Read state: buffer is the array being filled, position is how many bytes it already
            // holds, and allocSize is how many are still missing; reading starts on the 4-byte
            // header.
            boolean readingBody = false;
            int d=0, position = 0;
            
            int allocSize = 4;
            byte[] buffer = header;
            while (true)
            {           	
                if (allocSize > 0)
                {
                    d = is.read(buffer, position, allocSize);
                    
                    // Report progress of a partially received message
                    if (position>47){
                    	WextMessage partial = new WextMessage(new ByteWrapper(buffer));                
                    	if(partial.action==26 && partial.domain==2){                		
                    		double percent = (double)position/(allocSize+position)*100.0d;                		
                      	 	this.listener.onProgress((int)(percent), partial.requestId);                    		            	            	            	 	
                    	}
                    }
                    
                    // End of stream returns 0; this is also how the loop ends after the last
                    // message, because the loop has no other normal exit.
                    if (d == -1)
                    {
                        return 0;
                    }
                    position += d;
                    allocSize -= d;                    
                }
                else if (!readingBody)
                {
                    int messageSize = ByteWrapper.bytesToInt(buffer);
                    // Lengths outside 1 to 1000000 are rejected, and the exception thrown below
                    // reaches the caller as an IOException.
                    if (messageSize <= 0 || messageSize > 1000000)                        
                        throw new Exception("Incorrect message size  Size: "+ new  Integer(messageSize).toString() + " " + new Byte(buffer[0]).toString() + "," + new Byte(buffer[1]).toString() + "," + new Byte(buffer[2]).toString() + "," + new Byte(buffer[3]).toString());
                    position = 0;
                    allocSize = messageSize;
                    buffer = new byte[allocSize]; 
                    readingBody = true;
                }
                else
                {
                    // Once the body is full and getCount is true, the Count header is parsed and
                    // returned, and a missing or non-numeric header throws; otherwise the message
                    // goes to the listener.
                    WextMessage wextMessage = new WextMessage(new ByteWrapper(buffer), (byte) 0);                
                    if(getCount){                    
                    	String count = (String)wextMessage.headers.get("Count");
                    	return  Integer.parseInt(count);                    	                
                    }else{
                    	this.listener.onMessage(wextMessage);
                    }        					        				
				
                    // Resets to read the next header into the reused header array, so one call
                    // goes on to consume every remaining message in the stream.
                    readingBody = false;
                    position = 0;
                    allocSize = 4;
                    buffer = header;
                }
            }           
            
        }
        catch(IOException e)
        {
            String s = "Connection lost"+ e.toString();            
           // Both catch blocks close before rethrowing, so the connection is released before the
           // error reaches the caller.
           close();
           throw new IOException(s);
        }
        catch (Exception e)
        {
            String s = "Error while receiving data (" + e.toString() +  ")";            
            close();
            throw new IOException(s);
        }
    }    

    private final int readResponse(InputStream is, boolean getCount) throws IOException
    {
        IS = is;
        byte[] buffer = new byte[1];
        try
        {
            // At end of stream read leaves buffer[0] at 0, so no messages are read.
            this.IS.read(buffer);
            byte count;
            // A count below 0 or above 100 is treated as no messages.
            if ((count = buffer[0]) < 0 || count > 100) return 0;
            if (getCount){            	
            	// With getCount, only the Count header of the first reply message is returned.
            	return readMessage(this.IS,getCount);
            }else{
            	// The first readMessage call already reads up to end of stream, so each later call
            	// sees -1 and returns 0 at once.
            	for (int i = 0; i < count; i++) readMessage(this.IS,getCount);
            }     
            
        }
        catch(Exception e)
        {
            throw new IOException(e.toString());
        }
        return 0;
    }   

  
}
