import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class MessageFactory{
    public static WextMessage createUpdateRequest(byte[]pin,Hashtable data,byte[] picture){
        WextMessage m=new WextMessage();
        m.version=1;
        m.domain=1;
        m.action=44;
        m.headers.put("DeviceType","General");
        m.recipient.fileName="SYSTEM";
        m.sender.data=pin;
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
            m.payloads[0].ok=false;
            m.payloads[0].payload=picture;
        }
        return m;
    }
    public static WextMessage createSendMessage(byte[] pin,String recipientsList,String text,boolean requestXemail,byte[] info,String str1,String str2,boolean isWextOut,boolean defaultWextDomain) throws UnsupportedEncodingException{
        WextMessage m=new WextMessage();
        m.version=1;
        m.domain=2;
        m.action=1;
        m.sender.data=pin;
        m.requestId="";
        m.recipient.fileName="SYSTEM";
        m.headers.put("Recipients",recipientsList);
        if (requestXemail)
            m.headers.put("X","");
        if (isWextOut)
            m.headers.put("WextOut","");
        if (info!=null)
            m.payloads=new ResponseData[2];
        else
            m.payloads=new ResponseData[1];
        m.payloads[0]=new ResponseData();
        m.payloads[0].ok=true;
        m.payloads[0].values=new Hashtable();
        m.payloads[0].values.put("T","B");
        m.payloads[0].values.put("CT","text/plain");
        try{
            m.payloads[0].payload=text.getBytes(ByteWrapper.CHARSET);
        }
        catch(UnsupportedEncodingException e){
            throw e;
        }
        
        if (info!=null){
            m.payloads[1]=new ResponseData();
            m.payloads[1].ok=false;
            m.payloads[1].payload=info;
            m.payloads[1].values=new Hashtable();
            m.payloads[1].values.put("T","A");
            m.payloads[1].values.put("CT",str2);
            m.payloads[1].values.put("OCS",str1);
        }
        m.headers.put("DeviceType","General");
        return m;
    }
    public static WextMessage createDomainRequest(byte[] pin){
        WextMessage m=new WextMessage();
        m.version=1;
        m.domain=1;
        m.action=2;
        m.recipient.fileName="SYSTEM";
        m.sender.data=pin;
        m.requestId="";
        m.headers.put("DomainSelector","3");
        m.headers.put("DeviceType","General");
        return m;
    }
    public static WextMessage createAliasRequest(String str){
        WextMessage m=new WextMessage();
        m.version=1;
        m.domain=1;
        m.action=4;
        m.recipient.fileName="SYSTEM";
        m.headers.put("Alias",str);
        String platform="not found";
        try{
            platform=System.getProperty("microedition.platform");
        }
        catch(Exception er){}
        m.headers.put("ClientEdition","getjar-2.23-Platform:"+platform);
        m.headers.put("DeviceType","General");
        return m;
    }
    public static WextMessage createConfirmedRequest(String aliasID,String UDID,boolean isConfirmed,String cellNum){
        WextMessage m=new WextMessage();
        m.version=1;
        m.domain=1;
        m.action=4;
        m.recipient.fileName="SYSTEM";
        m.headers.put("Alias",aliasID);
        m.headers.put("Country",cellNum);
        String platform="not found";
        try{
            platform=System.getProperty("microedition.platform");
        }catch(Exception er){}
        m.headers.put("ClientEdition","getjar-2.23-Confirmed:"+UDID+" IsTCP:"+isConfirmed+"Platform:"+platform);
        m.headers.put("Confirmed",UDID);
        m.headers.put("DeviceType","General");
        return m;
    }
}
