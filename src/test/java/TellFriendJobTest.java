import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12 of the job list: Tell a Friend, the invitation by SMS (the SMS stand-in prints it) and to the server. */
public class TellFriendJobTest {
    @Test
    public void tellFriend() throws Exception {
        final StringBuffer printed = Jobs.console();
        Jobs.registered("5550001402", true, "Jo", "Doe", "jo@example.com");
        Phone.command("Tell a Friend");
        Phone.awaitTitle("Tell a Friend");
        Phone.type("Phone Number", "1234");
        Phone.press("Send Invite", null);
        Phone.await("PHONE NUMBER INVALID");
        Phone.type("Phone Number", "5557777");   // local: the country's code goes in front
        Phone.press("Send Invite", null);
        Phone.await("+15557777 has been invited.");
        String sms = "SMS to sms://+15557777: Hey join me on wext";
        for (int i = 0; i < 100 && !printed.toString().contains(sms); i++)   // SmsSender's thread prints it byte by byte
            Thread.sleep(50);
        assertTrue(printed.toString(), printed.toString().contains(sms));

        WextServer.State state = Jobs.server().state;
        for (int i = 0; i < 100 && !state.invites.containsKey("5557777"); i++)   // the number as typed
            Thread.sleep(50);
        assertEquals("[+15550001402]", String.valueOf(state.invites.get("5557777")));
        Phone.command("Back");
        Phone.awaitTitle("Conversations");
    }
}
