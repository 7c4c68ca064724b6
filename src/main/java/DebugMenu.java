/*
 * Shows server and timing settings in editable fields and writes them back on Update. Timeouts are
 * displayed in seconds and ping intervals in minutes, and they are converted back to milliseconds
 * when saved. Both Update and Back close the dialog through the host with code 0.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class DebugMenu extends Form implements CommandListener {
	private WextListener host;
	private WextClient settings;
	private static final Command updateCommand = new Command("Update", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK,1);
	private TextField serverIpField;
	private TextField serverPortField;
	private TextField ackTimeoutField,pingIntervalField, flowControlField; 
	public DebugMenu(WextListener host, WextClient settings) {
		super("System Parameters");
		this.host = host;
		this.settings = settings;
		serverIpField = new TextField("Server IP", this.settings.getServerIp(), 15, TextField.ANY);
		serverPortField = new TextField("Server Port", new Integer(this.settings.getServerPort()).toString(), 6, TextField.NUMERIC);
		// The stored ack timeout is in milliseconds; dividing by 1000 shows it in seconds, for
		// example 30000 becomes "30".
		ackTimeoutField = new TextField("Ack Timeout (S)", new Integer(this.settings.getResponseTimeout()/1000).toString(), 4, TextField.NUMERIC);
		// The ping interval is shown in minutes, for example 300000 ms becomes "5".
		pingIntervalField = new TextField("Ping Interval (M)", new Long(this.settings.getPingIntervalMs()/(60*1000)).toString(), 4, TextField.NUMERIC);
		flowControlField = new TextField("Flow Control Interval", new Long(this.settings.getFlowControlIntervalMs()).toString(), 4, TextField.NUMERIC);
				
		append(serverIpField);
		append(serverPortField);
		append(ackTimeoutField);
		append(pingIntervalField);
		append(flowControlField);
		
		addCommand(backCommand);
		addCommand(updateCommand);
		setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable displayable) {
		try {
			if (c == updateCommand) {
				WextClient.setServerIp(serverIpField.getString());
				// A blank or non-numeric field makes parseInt throw. The catch then reports
				// through OnError, and any setters that already ran keep their new values.
				WextClient.setServerPort(Integer.parseInt(serverPortField.getString()));
				WextClient.setAckTimeout(Integer.parseInt(ackTimeoutField.getString()) * 1000);
				// The multiplication is done in int before the cast. The field's four-digit limit
				// caps it at 9999 * 60 * 1000 = 599,940,000, which still fits in an int.
				WextClient.setPingInterval((long) (Integer.parseInt(pingIntervalField.getString()) * 60 * 1000));
				WextClient.setFlowControlInterval((long) Integer.parseInt(flowControlField.getString()));
				host.OnCloseDialog(0,null);
			}
			else if (c == backCommand) {
				host.OnCloseDialog(0,null);
			}			
		} catch (Exception e) {
			host.OnError("Error on updating values..."+ e.toString());
		}
	}
}
