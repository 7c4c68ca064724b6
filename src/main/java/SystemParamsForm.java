/*
 * Edits connection and timing settings: fields are prefilled from the WextClient instance, and
 * Update parses them and writes them back through WextClient's static setters before closing the
 * dialog, while Back closes without saving.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SystemParamsForm extends Form implements CommandListener{
    private TextField serverIpField;
    private TextField serverPortField;
    private TextField ackTimeoutField;
    private TextField pingIntervalField;
    private TextField flowIntervalField;
    private static final Command updateCommand=new Command("Update",Command.OK,1);
    private Command backCommand=new Command("Back",Command.BACK,1);
    private WextClient settings;
    private MessengerListener host;
    public SystemParamsForm(MessengerListener host,WextClient settings){
        super("System Parameters");
        this.host=host;
        this.settings=settings;
        serverIpField=new TextField("Server IP",settings.getServerIp(),50,TextField.ANY);
        serverPortField=new TextField("Server Port",new Integer(settings.getServerPort()).toString(),6,TextField.NUMERIC);
        // Timeouts show in whole seconds and the ping interval in whole minutes, dropping any
        // remainder; for example 90000 ms shows as 1 minute.
        ackTimeoutField=new TextField("Ack Timeout (S)",new Integer(settings.getResponseTimeout()/1000).toString(),4,TextField.NUMERIC);
        pingIntervalField=new TextField("Ping Interval (M)",new Long(settings.getPingIntervalMs()/(60*1000)).toString(),4,TextField.NUMERIC);
        flowIntervalField=new TextField("Flow Control Interval",new Long(settings.getFlowControlIntervalMs()).toString(),4,TextField.NUMERIC);
        this.append(serverIpField);
        this.append(serverPortField);
        this.append(ackTimeoutField);
        this.append(pingIntervalField);
        this.append(flowIntervalField);
        this.addCommand(backCommand);
        this.addCommand(updateCommand);
        this.setCommandListener(this);
    }
    public final void commandAction(Command c,Displayable d){
        try{
            if (c==updateCommand){
                // Setters run in order, so an empty or non-numeric field makes parseInt throw
                // after earlier values are already applied, OnCloseDialog is skipped and the error
                // goes to host.OnError.
                WextClient.setServerIp(serverIpField.getString());
                WextClient.setServerPort(Integer.parseInt(serverPortField.getString()));
                // Seconds go back as milliseconds (30 becomes 30000), and minutes are multiplied
                // by 60, so 5 becomes 300.
                WextClient.setAckTimeout(Integer.parseInt(ackTimeoutField.getString())*1000);
                WextClient.setPingInterval((long)(Integer.parseInt(pingIntervalField.getString())*60));
                WextClient.setFlowControlInterval((long)Integer.parseInt(flowIntervalField.getString()));
                host.OnCloseDialog(0,null);
            }
            else if (c==backCommand)
                host.OnCloseDialog(0,null);
        }
        catch(Exception ex){
            host.OnError("Error on updating values..."+ex.toString());
        }
    }
}
