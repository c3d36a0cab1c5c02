/*
 * Stand-in for javax.microedition.pim.Contact (JSR-75 PIM): one contact of the stand-in list,
 * a name and its telephone numbers.
 */
package javax.microedition.pim;

/**
 * A contact with one name and fixed numbers; unlike JSR-75, where Contact is an interface, NAME
 * here splits the name at spaces.
 */
public class Contact {
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int TEL = 115;

    private final String name;
    private final String[] numbers;

    Contact(String name, String[] numbers) {
        this.name = name;
        this.numbers = numbers;
    }

    public int countValues(int field) {
        if (field == TEL) {
            return numbers.length;
        }
        return field == FORMATTED_NAME || field == NAME ? 1 : 0;
    }

    public String getString(int field, int index) {
        if (field == TEL) {
            return numbers[index];
        }
        if (field == FORMATTED_NAME && index == 0) {
            return name;
        }
        throw new IllegalArgumentException("field " + field);
    }

    public String[] getStringArray(int field, int index) {
        if (field == NAME && index == 0) {
            return name.split(" ");
        }
        throw new IllegalArgumentException("field " + field);
    }
}
