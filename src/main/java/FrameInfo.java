/**
 * Plain field holder; the private constructor ignores its type argument.
 */
final class FrameInfo {
    public short minX;
    public short minY;
    public short maxX;
    public short maxY;
    public short mode;
    public int offset;
    public int length;
    public int color;
    public int[] values;
    public int index;
    public int glyphCount;
    public int extent;
    public int baseline;

    private FrameInfo(byte type) {
    }

    FrameInfo() {
        this((byte)0);
    }
}
