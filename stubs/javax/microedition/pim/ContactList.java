/*
 * Stand-in for javax.microedition.pim.ContactList (JSR-75 PIM): the contacts of the plain text
 * file named by the system property "pim.contacts" (one contact a line: name;number;number...).
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads the file into memory once; unlike JSR-75, where ContactList is an interface, close does
 * nothing and items still works afterwards.
 */
public class ContactList implements PIMList {
    static final String NAME_OF_LIST = "Contacts";

    private final Vector contacts = new Vector();

    static ContactList read(String path) throws PIMException {
        ContactList list = new ContactList();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split(";");
                if (parts[0].trim().length() > 0) {
                    String[] numbers = new String[parts.length - 1];
                    for (int i = 1; i < parts.length; i++) {
                        numbers[i - 1] = parts[i].trim();
                    }
                    list.contacts.addElement(new Contact(parts[0].trim(), numbers));
                }
            }
        } catch (IOException e) {
            throw new PIMException(e.getMessage());
        }
        return list;
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL;
    }

    public Enumeration items() {
        return contacts.elements();
    }

    public void close() {
    }
}
