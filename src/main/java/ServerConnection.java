/*
 * Sends WextMessage requests over HTTP POST and reads replies in the same framing: a one-byte
 * message count, then per message a 4-byte length and the serialized body. configure must run
 * first, because it sets the URL and the ResultListener that receives progress updates and decoded
 * messages. Each send opens a new connection held in shared fields, reads the reply only on status
 * 200, and closes it through closeConnection; any failure is rethrown as IOException after
 * closing.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/* Handles connections to server using HTTP protocol */
public final class ServerConnection{
    private HttpConnection connection;
    private OutputStream outputStream;
    private InputStream inputStream;
    private String url;
    private ResultListener listener;
    /**
     * Guards closeConnection so repeated calls after a close do nothing; each send sets it again.
     */
    private boolean open=false;
    public ServerConnection(){
        listener=null;
    }
    private void closeConnection(){
        if (!open) return;
        open=false;
        try {
            if (connection != null){
                // Each stream is closed in its own try so one failure does not stop the connection
                // from closing.
                try{outputStream.close();}catch(Exception e){}
                try{inputStream.close();}catch(Exception e){}
                connection.close();
                connection = null;
            }
        }catch (Exception e) { }
    }
    public final void configure(ResultListener msgListener,String ipAddress){
        // The port is fixed at 80 in the URL.
        url = "http://"+ipAddress+":"+"80"+"/Wext";
        open=true;
        listener=msgListener;
    }
    public final synchronized void sendBatch(WextMessage[] messages) throws IOException{
        open=true;
        try{
            connection=(HttpConnection)Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Accept_Language","en-US");
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            outputStream=connection.openOutputStream();
            // The count goes out as one byte and the loop runs to that byte value, so all messages
            // are written only when there are at most 127.
            byte batchSize=(byte)messages.length;
            synchronized(outputStream){
                outputStream.write(batchSize);
                for(int i=0;i<batchSize;i++){
                    byte[] buffer=messages[i].serialize();
                    outputStream.write(ByteWrapper.intToBytes(buffer.length));
                    outputStream.write(buffer,0,buffer.length);
                }
                outputStream.flush();
                outputStream.close();
            }
            // A non-200 status is not treated as an error: the reply is skipped and the connection
            // just closed.
            int statusCode=connection.getResponseCode();
            if (statusCode==HttpConnection.HTTP_OK){
                inputStream=connection.openInputStream();
                readMessages(inputStream,false);
            }
            closeConnection();
        }
        catch(Exception e){
            closeConnection();
            throw new IOException(e.toString());
        }
    }
    public final synchronized int sendMessage(WextMessage message) throws IOException{
        return sendAndReceive(message,false);
    }
    /**
     * readMessages is called with getCount false, which makes it return 0, so this returns 0
     * unless it throws.
     */
    private synchronized int sendAndReceive(WextMessage message,boolean getNumberOfPackets) throws IOException{
        open=true;
        try{
            connection=(HttpConnection)Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Accept_Language","en-US");
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            outputStream=connection.openOutputStream();
            byte[] buffer=message.serialize();
            int packetsize;
            synchronized(outputStream){
                outputStream.write((byte)1);
                packetsize=buffer.length;
                outputStream.write(ByteWrapper.intToBytes(packetsize));
                outputStream.write(buffer,0,buffer.length);
                outputStream.flush();
                outputStream.close();
            }
            int statusCode=connection.getResponseCode();
            if (statusCode==HttpConnection.HTTP_OK){
                inputStream=connection.openInputStream();
                packetsize= readMessages(inputStream,false);
                closeConnection();
                return packetsize;
            }
            closeConnection();
        }
        catch(Exception e){
            closeConnection();
            throw new IOException(e.toString());
        }
        return 0;
    }
    // Reads length-prefixed messages: a 4-byte size, then the message body
    private int readMessage(InputStream stream,boolean getCount) throws IOException{
        // Alternates between filling sizeBuffer and a body buffer of the decoded size, delivering
        // each body to the listener or, with getCount, returning its Count header; it keeps
        // looping over frames until read returns -1.
        try{
            byte[] sizeBuffer=new byte[4];
            byte[] buffer=sizeBuffer;
            int readBytes=0;
            int remaining=4;
            boolean readingBody=false;
            while (true){
                if (remaining>0){
                    int newReadBytes=stream.read(buffer,readBytes,remaining);
                    WextMessage tempMsg;
                    // Once more than 47 bytes of a body are in, the partial buffer is parsed as a
                    // header; for domain 2 action 26 the listener gets the percent already read,
                    // e.g. 500 read with 1500 remaining reports 25, counted before this read's
                    // bytes are added.
                    if (readBytes>47){
                        tempMsg=new WextMessage(new ByteWrapper(buffer));
                        if (tempMsg.action==26 && tempMsg.domain==2){
                            listener.onProgress((int)((double)readBytes/(remaining+readBytes)*100),tempMsg.requestId);
                        }
                    }
                    if (newReadBytes==-1){
                        return 0;
                    }
                    readBytes+=newReadBytes;
                    remaining-=newReadBytes;
                }
                else{
                    if (!readingBody){
                        remaining=ByteWrapper.bytesToInt(buffer);
                        readBytes=0;
                        // Sizes outside 1 to 1,000,000 abort the read, and the error names the
                        // four raw size bytes.
                        if (remaining>1000000 || remaining<=0)
                            throw new Exception("Incorrect message size  Size: "+new Integer(remaining).toString()+" "+new Byte(buffer[0]).toString()+","+new Byte(buffer[1]).toString()+","+new Byte(buffer[2]).toString()+","+new Byte(buffer[3]).toString());
                        buffer=new byte[remaining];
                        readingBody=true;
                        continue;
                    }
                    if (readingBody){
                        WextMessage tempMsg=new WextMessage(new ByteWrapper(buffer),(byte)0); 
                        if (getCount){
                            String packets=(String)tempMsg.headers.get("Count");
                            return Integer.parseInt(packets);
                        }
                        else{
                            listener.onMessage(tempMsg);
                        }
                        // Reset to size mode and reuse sizeBuffer for the next frame.
                        readingBody=false;
                        readBytes=0;
                        remaining=4;
                        buffer=sizeBuffer;
                    }
                }
            }
        }
        catch(IOException ioe){
            // IOExceptions are reported as a lost connection and others as receive errors; both
            // close the connection and rethrow as IOException.
            String lostMessage="Connection lost"+ioe.toString();
            closeConnection();
            throw new IOException(lostMessage);
        }
        catch(Exception e){
            String errorMessage="Error while receiving data ("+e.toString()+")";
            closeConnection();
            throw new IOException(errorMessage);
        }
    }
    private int readMessages(InputStream stream,boolean getCount) throws IOException{
        inputStream=stream;
        byte[] countBuffer=new byte[1];
        try{
            inputStream.read(countBuffer);
            // The count byte is signed, and counts outside 0 to 100 return 0 without reading
            // further.
            int packetNumber=countBuffer[0];
            if (packetNumber<0 || packetNumber>100)
                return 0;
            if (getCount)
                return readMessage(inputStream,getCount);
            for(int i=0;i<packetNumber;i++){
                readMessage(inputStream,getCount);
            }
        }
        catch(Exception e){
            throw new IOException(e.toString());
        }
        return 0;
    }
}
