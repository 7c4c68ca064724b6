import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

final class SmsReceiver implements Runnable, MessageListener {
  private String                 port;
  private String                 url;
  private MessageConnection      connection;
  /**
   * Pending arrival signals; run() consumes one per pass and skips waiting while the count is
   * above zero.
   */
  private int                    notifications;
  private boolean                done;
  /**
   * Cleared by signalMessage, so a value still true after the wait means it ended without a
   * signal.
   */
  private boolean                waiting;
  private MainScreen screen;
  public final void setScreen(MainScreen smsScreen) {
    screen = smsScreen;
  }
  public final String getPort() {
     return port;
  }
  public final MessageConnection getConnection() {
     return connection;
  }
  public final void run() {
    connection = null;
    int waitcount = 0;
    // Up to 10 attempts, retried at once with no pause. After that, connection stays null and
    // run() ends without listening.
    while (connection == null) {
      if (waitcount == 10)
       break;
      port = 2490 + "";
      url = "sms://:" + port;
      try {
        connection = (MessageConnection) Connector.open(url);        
      } catch (Exception e) {
        connection = null;
        waitcount++;
      }
    }
    if (connection != null) {
      notifications = 0;
      done = false;
      while (!done) {
        try {
          // Re-registered on every pass; an IOException here is ignored and the wait still
          // happens.
          connection.setMessageListener(this);
        } catch (IOException e) {
        }
        // Wait for a message or for a polling timeout.
        synchronized (this) {
          if (0 == notifications) {
            try {
               waiting = true;
               this.wait(60000);
            } catch (Exception e) {
            }
          }
          // After a timeout this drops to -1, and the timeout branch below adds one back to reach
          // 0.
          --notifications;
        }
        if (!done) {
          if (!waiting) {
            boolean error = false;
            Message msg = null;
            try {
              msg = connection.receive();
            } catch (IOException e) {
               error = true;
            }
            if (!error) {
                  // Non-text messages and texts that differ from the check text are ignored, and
                  // the loop waits again.
                  if (msg instanceof TextMessage) {
                    TextMessage tmsg = (TextMessage) msg;
                    String sms = tmsg.getPayloadText();
                    if (this.screen != null && this.screen.getCheckText().equals(sms)) {
                      this.screen.addCommand(this.screen.getRegisterCommandItem());
                      this.screen.addCommand(this.screen.getCancelCommand());
                      this.screen.getNoteItem().setText("Message: Your phone number is confirmed now. Please click Register to continue your registration process");
                      this.screen.confirmRegistration();
                      done = true;
                    }
                  }
              }
            else {
                if (this.screen != null) {
                    this.screen.addCommand(this.screen.getRegisterCommand());
                    this.screen.addCommand(this.screen.getCancelCommand());
                    this.screen.getNoteItem().setText("SMS verification Error: Please try again entering your correct phone number");
                    this.screen.display.setCurrent(this.screen);
                 }
            }  
            } else {
                // Timed out without an incoming message: told on the register form while it is shown.
                notifications++;
                if (this.screen != null && this.screen.isShown()) {
                    this.screen.addCommand(this.screen.getRegisterCommand());
                    this.screen.addCommand(this.screen.getCancelCommand());
                    this.screen.getNoteItem().setText("SMS verification failed. Please try again entering your correct phone number");
                    this.screen.display.setCurrent(this.screen);
                }
            }
        }
      }
      try { 
        connection.close();
        connection = null;
      }
      catch (IOException e) {
        connection = null;
      }
    }
  }
  /**
   * Only the connection opened in run() wakes the loop; signals for any other connection are
   * dropped.
   */
  public final void notifyIncomingMessage(MessageConnection conn) {
    if (conn == connection)
      signalMessage();
  }
  private synchronized void signalMessage() {
    waiting = false;
    notifications++;
    this.notify();
  }
}
