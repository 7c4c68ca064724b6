import org.junit.Test;

/** Job 4: Step 2: Sign In with number and password; a wrong password shows its message first. */
public class SignInJobTest {
    @Test
    public void signIn() throws Exception {
        String password = (String) Jobs.confirmed("+15550001105").headers.get("Password");   // an account made on another phone
        Phone.start();
        Phone.await("Connect (Internet)");
        Phone.select("Connect (Internet)");
        Phone.await("Step 2: Sign In");
        Phone.select("Step 2: Sign In");
        Phone.awaitTitle("Sign in");
        Phone.choose("Country", "UNITED STATES", true);
        Phone.type("Phone Number", "5550001105");
        Phone.type("Password", password + "0");
        Phone.press("Sign in", null);
        Phone.await("Password is wrong");
        Phone.type("Password", password);
        Phone.press("Sign in", null);
        Phone.awaitTitle("Conversations");
        Phone.command("Back");
        Phone.awaitTitle("ONline");
    }
}
