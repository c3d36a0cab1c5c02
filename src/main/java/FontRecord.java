/**
 * Holder for one font row's header: a type byte, five byte tables with their sizes and a code
 * range; neither constructor sets any field.
 */
final class FontRecord {
    byte type;
    public byte[] tableA = null;
    public byte[] tableB = null;
    public short sizeA = 0;
    public short sizeB = 0;
    public int firstCode = 0;
    public short codeCount = 0;
    public byte[] tableC = null;
    public byte[] tableD = null;
    public int lengthC = 0;
    public int lengthD = 0;
    public byte[] compositeMask;

    FontRecord(byte type) {
    }

    FontRecord() {
        this((byte)0);
    }
}
