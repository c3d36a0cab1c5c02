/**
 * Mutable bundle of glyph or frame metrics, pixel data and counters; neither constructor sets a
 * field, so all start at zero or null.
 */
final class FrameInfo {
    public short top;
    public short bearing;
    public short advance;
    public short width;
    public short height;
    public int offset;
    public int length;
    public int color;
    public int[] pixels;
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
