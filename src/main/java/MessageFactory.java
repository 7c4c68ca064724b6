/*
 * Builds WextMessage requests for the server; every builder sets version 1, recipient alias SYSTEM
 * and a DeviceType header of General, and each picks its own domain and action numbers plus
 * request-specific headers and payloads.
 */
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class MessageFactory{
    /**
     * Every entry of data becomes a header except a RemovePic key with an empty value; a single
     * binary payload is still added when that key is present, so with a null picture it carries
     * null bytes.
     */
    public static WextMessage createUpdateRequest(byte[]subscriberId,Hashtable data,byte[] picture){
        WextMessage m=new WextMessage();
        m.version=1;
        m.domain=1;
        m.action=44;
        m.headers.put("DeviceType","General");
        m.recipient.alias="SYSTEM";
        m.sender.id=subscriberId;
        m.requestId="";
        Enumeration e=data.keys();
        while(e.hasMoreElements()){
            String key=(String)e.nextElement();
            if (key.compareTo("RemovePic")==0 && ((String)data.get(key)).compareTo("")==0)
                continue;
            m.headers.put(key,(String)data.get(key));
        }
        if (picture!=null || data.containsKey("RemovePic")){
            m.payloads=new ResponseData[1];
            m.payloads[0]=new ResponseData();
            m.payloads[0].isText=false;
            m.payloads[0].payload=picture;
        }
        return m;
    }
    public static WextMessage createSendMessage(byte[] subscriberId,String recipientsList,String text,boolean requestReceipts,byte[] attachment,String attachmentSize,String contentType,boolean isWextOut,boolean defaultWextDomain) throws UnsupportedEncodingException{
        WextMessage m=new WextMessage();
        m.version=1;
        m.domain=2;
        m.action=1;
        m.sender.id=subscriberId;
        m.requestId="";
        m.recipient.alias="SYSTEM";
        m.headers.put("Recipients",recipientsList);
        // Requested receipts and the out flag are signalled by empty-valued headers X and WextOut.
        if (requestReceipts)
            m.headers.put("X","");
        if (isWextOut)
            m.headers.put("WextOut","");
        // Payload 0 always holds the text, tagged T=B and text/plain; payload 1 exists only with
        // an attachment, tagged T=A with its content type and the given size string under OCS.
        if (attachment!=null)
            m.payloads=new ResponseData[2];
        else
            m.payloads=new ResponseData[1];
        m.payloads[0]=new ResponseData();
        m.payloads[0].isText=true;
        m.payloads[0].values=new Hashtable();
        m.payloads[0].values.put("T","B");
        m.payloads[0].values.put("CT","text/plain");
        // An encoding failure for ByteWrapper.CHARSET reaches the caller as
        // UnsupportedEncodingException.
        try{
            m.payloads[0].payload=text.getBytes(ByteWrapper.CHARSET);
        }
        catch(UnsupportedEncodingException e){
            throw e;
        }
        
        if (attachment!=null){
            m.payloads[1]=new ResponseData();
            m.payloads[1].isText=false;
            m.payloads[1].payload=attachment;
            m.payloads[1].values=new Hashtable();
            m.payloads[1].values.put("T","A");
            m.payloads[1].values.put("CT",contentType);
            m.payloads[1].values.put("OCS",attachmentSize);
        }
        m.headers.put("DeviceType","General");
        return m;
    }
    public static WextMessage createDomainRequest(byte[] subscriberId){
        WextMessage m=new WextMessage();
        m.version=1;
        m.domain=1;
        m.action=2;
        m.recipient.alias="SYSTEM";
        m.sender.id=subscriberId;
        m.requestId="";
        // Domain requests use action 2 and a DomainSelector header of 3.
        m.headers.put("DomainSelector","3");
        m.headers.put("DeviceType","General");
        return m;
    }
    public static WextMessage createAliasRequest(String alias){
        WextMessage m=new WextMessage();
        m.version=1;
        m.domain=1;
        // Alias and confirmed requests share action 4 and set no sender id or request id; the
        // confirmed form adds Country and Confirmed headers.
        m.action=4;
        m.recipient.alias="SYSTEM";
        m.headers.put("Alias",alias);
        String platform="not found";
        // If reading the platform property throws, ClientEdition keeps "not found"; a null
        // property would appear as "null".
        try{
            platform=System.getProperty("microedition.platform");
        }
        catch(Exception er){}
        m.headers.put("ClientEdition","getjar-2.23-Platform:"+platform);
        m.headers.put("DeviceType","General");
        return m;
    }
    public static WextMessage createConfirmedRequest(String aliasID,String confirmationCode,boolean isTcp,String country){
        WextMessage m=new WextMessage();
        m.version=1;
        m.domain=1;
        m.action=4;
        m.recipient.alias="SYSTEM";
        m.headers.put("Alias",aliasID);
        m.headers.put("Country",country);
        String platform="not found";
        try{
            platform=System.getProperty("microedition.platform");
        }catch(Exception er){}
        // The confirmation code and transport flag are also embedded in the ClientEdition text,
        // apart from the Confirmed header.
        m.headers.put("ClientEdition","getjar-2.23-Confirmed:"+confirmationCode+" IsTCP:"+isTcp+"Platform:"+platform);
        m.headers.put("Confirmed",confirmationCode);
        m.headers.put("DeviceType","General");
        return m;
    }
}
