import static org.junit.Assert.*;

import org.junit.Test;

/** CountryList: the country choice and the numbers in the "+" form aliases use. */
public class CountryListTest {
    private final CountryList countries = new CountryList();

    /** Local numbers gain the country's code (a trunk 0 dropped); international ones keep theirs. */
    @Test
    public void numbersBecomeInternational() {
        assertEquals("+20101234567", countries.toInternational("EGYPT", "0101234567"));
        assertEquals("+15551234567", countries.toInternational("UNITED STATES", "5551234567"));
        assertEquals("+447700900123", countries.toInternational("UNITED STATES", "+447700900123"));
        assertEquals("+447700900123", countries.toInternational("UNITED STATES", "00447700900123"));
        assertEquals("+447700900123", countries.toInternational(" OTHER", "447700900123"));
        assertEquals("+4930123", countries.normalizePhone("GERMANY", "030123"));
        assertEquals("+15551234567", countries.normalizeNumber("UNITED STATES", "(555) 123-4567"));
        assertEquals("+15551234567", countries.normalizeNumber("GERMANY", "+1 555.123 4567"));
        assertEquals("+447700900123", countries.normalizeNumber("UNITED STATES", "00 44 7700-900123"));
    }

    /**
     * The choice is every country, each with a calling code, then " OTHER" (leading space, as the
     * forms compare it); a number's country is the one whose code starts it, " OTHER" for none.
     */
    @Test
    public void namesAndCountryFromNumber() {
        String[] names = countries.getNames();
        assertEquals(" OTHER", names[names.length - 1]);
        for (int i = 0; i < names.length - 1; i++)
            assertNotEquals(names[i], "+9", countries.toInternational(names[i], "9"));
        assertEquals("EGYPT", countries.countryFromNumber("+20101234567"));
        assertEquals("UNITED KINGDOM", countries.countryFromNumber("00 44 7700 900123"));
        assertEquals("IRELAND", countries.countryFromNumber("+353 1 234"));
        assertEquals(" OTHER", countries.countryFromNumber("+999123"));
    }
}
