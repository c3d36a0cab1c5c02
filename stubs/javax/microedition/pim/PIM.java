/*
 * Stand-in for javax.microedition.pim.PIM (JSR-75 PIM), which no package registry serves.
 * It holds one contact list, read from the plain text file that the system property
 * "pim.contacts" names: one contact a line, the name and then its numbers, separated by ';'.
 * Only the members that TextField.handleClick calls.
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    public static PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
            };
        }
        return instance;
    }

    public String[] listPIMLists(int pimListType) {
        if (pimListType != CONTACT_LIST || System.getProperty("pim.contacts") == null) {
            return new String[0];
        }
        return new String[] { ContactList.NAME_OF_LIST };
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !ContactList.NAME_OF_LIST.equals(name)) {
            throw new PIMException("no such list: " + name);
        }
        return ContactList.read(System.getProperty("pim.contacts"));
    }
}
