/*
 * Stand-in for javax.microedition.pim.PIMList (JSR-75 PIM): the type that PIM.openPIMList returns.
 */
package javax.microedition.pim;

public interface PIMList {
    void close() throws PIMException;
}
