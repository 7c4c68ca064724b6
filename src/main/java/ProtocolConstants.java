/**
 * Shared constants: a field separator, the terms page address, 32-character hex identifiers for
 * profile attributes and other keys, and the short screen codes. isKnownKey checks a string
 * against four private keys. The remaining fields are public, static and not final, so any class
 * can change them while the program runs.
 */
public final class ProtocolConstants {
    public static String SEPARATOR = "$";
    public static String TERMS_URL = "http://www.app.example/TOSPP.htm";

    private static String KNOWN_KEY_1 = "95aa2ed77fb940bbbce583cdd1fcc236";
    private static String KNOWN_KEY_2 = "12a3acbfc3b94fc2a986d1bcdcda821a";
    private static String KNOWN_KEY_3 = "11b7a9a2a5a64bd38fd9ac9420accde2";
    private static String KNOWN_KEY_4 = "a6f70baf9ec5487ea6c14785ac35fef5";

    /**
     * Compares with compareTo, so the match is exact and case-sensitive, and a null argument
     * throws NullPointerException.
     */
    public static boolean isKnownKey(String s) {
        if (s.compareTo(KNOWN_KEY_1) == 0 ||
            s.compareTo(KNOWN_KEY_2) == 0 ||
            s.compareTo(KNOWN_KEY_3) == 0 ||
            s.compareTo(KNOWN_KEY_4) == 0) {
            return true;
        }
        return false;
    }

    public static String KEY_5 = "898e4aaf79c8412d94c9d68277c03503";
    public static String GENDER_ATTRIBUTE = "cc4dcfc36a1c45038a8318461a254b11";
    public static String BIRTH_DATE_ATTRIBUTE = "9cdac9f18c9d496eb3642a01e1b9087e";

    /**
     * Screen codes, held in Wextlet.currentScreen. There is no screen 8, 9, 20 or 22.
     */
    public static short SCREEN_WEXTERS = 100;
    /**
     * Codes run from 1 to 29 with gaps, while the wexters list and wext mail use 100 and 101,
     * outside that range.
     */
    public static short SCREEN_CHANGE_PASSWORD = 1;
    public static short SCREEN_COMPOSE = 2;
    public static short SCREEN_CONNECT = 3;
    public static short SCREEN_CONVERSATION = 4;
    public static short SCREEN_CONVERSATIONS = 5;
    public static short SCREEN_DRAFTS = 6;
    public static short SCREEN_MENU = 7;
    public static short SCREEN_MESSAGE_ACTIONS = 10;
    public static short SCREEN_MESSAGE_VIEW = 11;
    public static short SCREEN_MORE = 12;
    public static short SCREEN_NOTIFICATION = 13;
    public static short SCREEN_OUTBOX = 14;
    public static short SCREEN_POINTS = 15;

    public static short SCREEN_PREFERENCES = 16;
    public static short SCREEN_PROFILE = 17;
    public static short SCREEN_PROFILE_DETAILS = 18;
    public static short SCREEN_REGISTER = 19;

    public static short SCREEN_RICH_MESSAGE = 21;
    public static short SCREEN_SENDING = 23;
    public static short SCREEN_SETUP = 24;
    public static short SCREEN_SIGN_IN = 25;
    public static short SCREEN_TELL_FRIEND = 26;
    public static short SCREEN_USERNAME = 27;
    public static short SCREEN_VIEW_PROFILE = 28;
    public static short SCREEN_ADD_WEXTER = 29;
    public static short SCREEN_WEXT_MAIL = 101;

    public static String INTERESTS_ATTRIBUTE = "1b777f7e7f524bd1a6dc52e09e967737";
    public static String PIN_ATTRIBUTE = "3d6b603862784182a15c25732a549739";
    public static String BLOG_ID_ATTRIBUTE = "8b6735d303204f26afbeca7dff5c06f8";
    public static String STATUS_ATTRIBUTE = "50900ba937b64606b2848f395b22d261";
    public static String KEY_12 = "b3a684b89e2c4574bb5ec479c29a67eb";
    public static String KEY_13 = "95914d0043cf4cd9b3691e2ac5600f9b";
}
