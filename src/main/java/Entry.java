/**
 * A stored credential for a form, looked up by the decimal id of its text field: a name, a value
 * and a status. Status 0 means not confirmed; 2 or more means confirmed, so the field is filled in
 * and sent without asking.
 */
class Entry {
    String name;
    String value;
    byte status;

    Entry(String name, String value, byte status) {
        this.name = name;
        this.value = value;
        this.status = status;
    }
}
