import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Refresh Wexters: reads the phone's address book (JSR-75 PIM) on its own thread, keeps each
 * number in contacts, and asks the server which of the numbers use Wext. The answer (1,20)
 * reaches Wextlet.OnRecieveWexterContacts, which looks the returned numbers up in contacts.
 */
public final class ContactLoader implements Runnable
{
    /**
     * Number in international form -> ContactInfo(first name, last name, number).
     */
    Hashtable contacts = new Hashtable();
    private WextClient settings;
    private MessengerListener dialogListener;

    public ContactLoader(WextClient settings, MessengerListener dialogListener)
    {
        this.settings = settings;
        this.dialogListener = dialogListener;
        // The phone may ask the user before the address book opens, so it is read off the UI
        // thread.
        new Thread(this).start();
    }

    public final void run()
    {
        CountryList countries = new CountryList();
        String country = WextClient.getCountry();
        StringBuffer numbers = new StringBuffer();
        ContactList list = null;
        try
        {
            list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            Enumeration items = list.items();
            while (items.hasMoreElements())
            {
                Contact contact = (Contact) items.nextElement();
                String firstName = "";
                String lastName = "";
                if (contact.countValues(Contact.NAME) > 0)
                {
                    String[] name = contact.getStringArray(Contact.NAME, 0);
                    if (name[Contact.NAME_GIVEN] != null)
                        firstName = name[Contact.NAME_GIVEN];
                    if (name[Contact.NAME_FAMILY] != null)
                        lastName = name[Contact.NAME_FAMILY];
                }
                // Every number of the entry counts, each under the entry's name.
                for (int i = 0; i < contact.countValues(Contact.TEL); i++)
                {
                    String number = countries.normalizeNumber(country, contact.getString(Contact.TEL, i));
                    if (!contacts.containsKey(number))
                    {
                        contacts.put(number, new ContactInfo(firstName, lastName, number));
                        if (numbers.length() > 0)
                            numbers.append(",");
                        numbers.append(number);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            dialogListener.ShowAlert("Could not read the phone's contacts: " + ex.toString());
            return;
        }
        finally
        {
            try
            {
                if (list != null)
                    list.close();
            }
            catch (Exception ex)
            {
            }
        }

        try
        {
            // The numbers go comma-separated, with the status attribute asked for each Wexter.
            settings.checkWexters(numbers.toString(), "A_" + ProtocolConstants.STATUS_ATTRIBUTE);
        }
        catch (Exception ex)
        {
            dialogListener.OnError("Error on refreshing Wexters " + ex.toString());
        }
    }
}
