/*
 * Stand-in for javax.microedition.pim.PIMException (JSR-75 PIM): what PIM.openPIMList declares.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
