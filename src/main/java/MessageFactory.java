import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class MessageFactory{
    public static Message createUpdateRequest(byte[]pin,Hashtable data,byte[] picture){
        Message m=new Message();
        m.version=1;
        m.type=1;
        m.code=44;
        m.params.put("DeviceType","General");
        m.header.source="SYSTEM";
        m.payload.data=pin;
        m.info="";
        Enumeration e=data.keys();
        while(e.hasMoreElements()){
            String key=(String)e.nextElement();
            if (key.compareTo("RemovePic")==0 && ((String)data.get(key)).compareTo("")==0)
                continue;
            m.params.put(key,(String)data.get(key));
        }
        if (picture!=null || data.containsKey("RemovePic")){
            m.attachments=new Attachment[1];
            m.attachments[0]=new Attachment();
            m.attachments[0].textPart=false;
            m.attachments[0].content=picture;
        }
        return m;
    }
    public static Message createSendMessage(byte[] pin,String recipientsList,String text,boolean requestXemail,byte[] info,String str1,String str2,boolean isWextOut,boolean defaultWextDomain) throws UnsupportedEncodingException{
        Message m=new Message();
        m.version=1;
        m.type=2;
        m.code=1;
        m.payload.data=pin;
        m.info="";
        m.header.source="SYSTEM";
        m.params.put("Recipients",recipientsList);
        if (requestXemail)
            m.params.put("X","");
        if (isWextOut)
            m.params.put("WextOut","");
        if (info!=null)
            m.attachments=new Attachment[2];
        else
            m.attachments=new Attachment[1];
        m.attachments[0]=new Attachment();
        m.attachments[0].textPart=true;
        m.attachments[0].headers=new Hashtable();
        m.attachments[0].headers.put("T","B");
        m.attachments[0].headers.put("CT","text/plain");
        try{
            m.attachments[0].content=text.getBytes(ByteWrapper.CHARSET);
        }
        catch(UnsupportedEncodingException e){
            throw e;
        }
        
        if (info!=null){
            m.attachments[1]=new Attachment();
            m.attachments[1].textPart=false;
            m.attachments[1].content=info;
            m.attachments[1].headers=new Hashtable();
            m.attachments[1].headers.put("T","A");
            m.attachments[1].headers.put("CT",str2);
            m.attachments[1].headers.put("OCS",str1);
        }
        m.params.put("DeviceType","General");
        return m;
    }
    public static Message createDomainRequest(byte[] pin){
        Message m=new Message();
        m.version=1;
        m.type=1;
        m.code=2;
        m.header.source="SYSTEM";
        m.payload.data=pin;
        m.info="";
        m.params.put("DomainSelector","3");
        m.params.put("DeviceType","General");
        return m;
    }
    public static Message createAliasRequest(String str){
        Message m=new Message();
        m.version=1;
        m.type=1;
        m.code=4;
        m.header.source="SYSTEM";
        m.params.put("Alias",str);
        String platform="not found";
        try{
            platform=System.getProperty("microedition.platform");
        }
        catch(Exception er){}
        m.params.put("ClientEdition","getjar-2.23-Platform:"+platform);
        m.params.put("DeviceType","General");
        return m;
    }
    public static Message createConfirmedRequest(String aliasID,String UDID,boolean isConfirmed,String cellNum){
        Message m=new Message();
        m.version=1;
        m.type=1;
        m.code=4;
        m.header.source="SYSTEM";
        m.params.put("Alias",aliasID);
        m.params.put("Country",cellNum);
        String platform="not found";
        try{
            platform=System.getProperty("microedition.platform");
        }catch(Exception er){}
        m.params.put("ClientEdition","getjar-2.23-Confirmed:"+UDID+" IsTCP:"+isConfirmed+"Platform:"+platform);
        m.params.put("Confirmed",UDID);
        m.params.put("DeviceType","General");
        return m;
    }
}
