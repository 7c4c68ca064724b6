/**
 * Countries and their calling codes, in two parallel tables. Names are upper case, as the IP
 * country lookup in Wextlet returns them, and a country name is what WextClient.setCountry keeps.
 * Numbers come out in the "+" form used for aliases, e.g. "+15551234567".
 */
public final class CountryList
{
    private static final String[] names = {
        "AFGHANISTAN", "ALBANIA", "ALGERIA", "ARGENTINA", "ARMENIA", "AUSTRALIA", "AUSTRIA",
        "AZERBAIJAN", "BAHRAIN", "BANGLADESH", "BELARUS", "BELGIUM", "BOLIVIA", "BRAZIL",
        "BULGARIA", "CAMBODIA", "CAMEROON", "CANADA", "CHILE", "CHINA", "COLOMBIA", "COSTA RICA",
        "CROATIA", "CYPRUS", "CZECH REPUBLIC", "DENMARK", "ECUADOR", "EGYPT", "EL SALVADOR",
        "ESTONIA", "ETHIOPIA", "FINLAND", "FRANCE", "GEORGIA", "GERMANY", "GHANA", "GREECE",
        "GUATEMALA", "HONDURAS", "HONG KONG", "HUNGARY", "ICELAND", "INDIA", "INDONESIA", "IRAN",
        "IRAQ", "IRELAND", "ISRAEL", "ITALY", "JAPAN", "JORDAN", "KAZAKHSTAN", "KENYA", "KUWAIT",
        "LATVIA", "LEBANON", "LIBYA", "LITHUANIA", "LUXEMBOURG", "MALAYSIA", "MALTA", "MEXICO",
        "MOROCCO", "NEPAL", "NETHERLANDS", "NEW ZEALAND", "NICARAGUA", "NIGERIA", "NORWAY", "OMAN",
        "PAKISTAN", "PALESTINE", "PANAMA", "PARAGUAY", "PERU", "PHILIPPINES", "POLAND", "PORTUGAL",
        "QATAR", "ROMANIA", "RUSSIA", "SAUDI ARABIA", "SENEGAL", "SERBIA", "SINGAPORE", "SLOVAKIA",
        "SLOVENIA", "SOUTH AFRICA", "SOUTH KOREA", "SPAIN", "SRI LANKA", "SUDAN", "SWEDEN",
        "SWITZERLAND", "SYRIA", "TAIWAN", "TANZANIA", "THAILAND", "TUNISIA", "TURKEY", "UGANDA",
        "UKRAINE", "UNITED ARAB EMIRATES", "UNITED KINGDOM", "UNITED STATES", "URUGUAY",
        "VENEZUELA", "VIETNAM", "YEMEN", "ZIMBABWE"
    };

    private static final String[] codes = {
        "93", "355", "213", "54", "374", "61", "43",
        "994", "973", "880", "375", "32", "591", "55",
        "359", "855", "237", "1", "56", "86", "57", "506",
        "385", "357", "420", "45", "593", "20", "503",
        "372", "251", "358", "33", "995", "49", "233", "30",
        "502", "504", "852", "36", "354", "91", "62", "98",
        "964", "353", "972", "39", "81", "962", "7", "254", "965",
        "371", "961", "218", "370", "352", "60", "356", "52",
        "212", "977", "31", "64", "505", "234", "47", "968",
        "92", "970", "507", "595", "51", "63", "48", "351",
        "974", "40", "7", "966", "221", "381", "65", "421",
        "386", "27", "82", "34", "94", "249", "46",
        "41", "963", "886", "255", "66", "216", "90", "256",
        "380", "971", "44", "1", "598",
        "58", "84", "967", "263"
    };

    /**
     * The country names for a choice, followed by " OTHER" (with its leading space), which stands
     * for a number typed with its country code.
     */
    public final String[] getNames()
    {
        String[] list = new String[names.length + 1];
        System.arraycopy(names, 0, list, 0, names.length);
        list[names.length] = " OTHER";
        return list;
    }

    /**
     * A number already starting with "+" stays as it is and "00" becomes "+". Otherwise leading
     * zeros (the trunk prefix) are dropped and the country's calling code goes in front, so
     * "0101234567" in EGYPT becomes "+20101234567". An unknown country, " OTHER" included, only
     * gains the "+".
     */
    public final String toInternational(String country, String number)
    {
        if (number.startsWith("+"))
            return number;
        if (number.startsWith("00"))
            return "+" + number.substring(2);
        while (number.startsWith("0"))
            number = number.substring(1);
        String code = getCode(country);
        if (code == null)
            return "+" + number;
        return "+" + code + number;
    }

    /**
     * The same conversion as toInternational.
     */
    public final String normalizePhone(String country, String number)
    {
        return toInternational(country, number);
    }

    /**
     * For typed or address-book numbers: everything but the digits and a leading "+" is dropped
     * ("+1 (555) 123-4567" gives "+15551234567"), then the number is made international.
     */
    public final String normalizeNumber(String country, String number)
    {
        return toInternational(country, digitsOf(number));
    }

    /**
     * The country whose calling code starts the number, the longest code winning; " OTHER" when
     * none does. Countries sharing a code give the first one in the table.
     */
    public final String countryFromNumber(String number)
    {
        String digits = digitsOf(number);
        if (digits.startsWith("+"))
            digits = digits.substring(1);
        else if (digits.startsWith("00"))
            digits = digits.substring(2);
        String country = " OTHER";
        int length = 0;
        for (int i = 0; i < codes.length; i++)
        {
            if (digits.startsWith(codes[i]) && codes[i].length() > length)
            {
                country = names[i];
                length = codes[i].length();
            }
        }
        return country;
    }

    private static String getCode(String country)
    {
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals(country))
                return codes[i];
        }
        return null;
    }

    private static String digitsOf(String number)
    {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < number.length(); i++)
        {
            char c = number.charAt(i);
            if ((c >= '0' && c <= '9') || (c == '+' && digits.length() == 0))
                digits.append(c);
        }
        return digits.toString();
    }
}
