import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS on its own thread and reports failures on the owner's status item.
 */
public final class SmsSender implements Runnable
{

    private String number;
    private String text;
    private MainScreen ownerScreen;
    private String port = null;

    public final void setOwner(MainScreen owner)
    {
        ownerScreen = owner;
    }

    public final void run()
    {

       String addressOut = "sms://"; // main prefix

       // number prefix
        if(!number.startsWith("+"))
                number = "+" + number;

        addressOut += number;
        // add a port if any. this is not standard for simple transaction
        if(port != null && !port.equals(""))
        {
            addressOut += (":"+port);
        }

        MessageConnection smsConn = null;
        try
        {
          smsConn = (MessageConnection) Connector.open(addressOut);
        }
        catch (SecurityException e)
        {
            // Errors are shown only when an owner is set; without one they are dropped.
            if (ownerScreen != null)
                ownerScreen.getStatusItem().setText("Cancelled Sending SMS. Please try again later");
        }
        catch (IOException e)
        {
            if (ownerScreen != null)
                ownerScreen.getStatusItem().setText("Error Opening SMS connection. Please try again later");
        }
      // If opening failed, nothing is sent; the status text set above is the only result.
      if(smsConn != null)
      {
        TextMessage msg = (TextMessage)smsConn.newMessage(MessageConnection.TEXT_MESSAGE);
        // The message carries the same address the connection was opened with, including the port.
        msg.setAddress(addressOut);
        msg.setPayloadText(text);

        try
        {
            smsConn.send(msg);
        }
        catch (SecurityException e)
        {
            if (ownerScreen != null)
                ownerScreen.getStatusItem().setText("Cancelled Sending SMS. Please try again later");
        }
        catch (IOException e)
        {
            if (ownerScreen != null)

                ownerScreen.getStatusItem().setText("Error sending SMS. Please try again later");
        }
        finally
        {
            try
            {
                smsConn.close();
            }
            catch (IOException e)
            {
            }
        }
      }// if smsConn != null
    }// run

    /**
     * Sends an SMS message to a number programmaticallt with default SMS port
     * @param message SMS text content to set
     * @param dialedAddress The number to send the message to
     */
    public final void sendSms(String message, String dialedAddress)
        {
            // The fields are read later by run() on the new thread.
            text = message;
            number = dialedAddress;
            port = null;
            (new Thread(this)).start();
        }// sendSms

    /**
     * Sends an SMS message to a number programmaticallt with designated port
     * @param message SMS text content to set
     * @param dialedAddress The number to send the message to
     *@param thePort The designated port number for SMS
     */
      public final void sendSmsWithPort(String message, String dialedAddress, String thePort)
        {
            text = message;
            number = dialedAddress;
            port = thePort;
            (new Thread(this)).start();
        }// sendSms
}// SmsSender
