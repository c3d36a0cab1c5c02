import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.Adler32;
import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/**
 * A byte reader over an InputStream: the command stream of a response, a language table or a
 * font record. It reads raw bytes until prepare() or reset() switches it to decoding a zlib
 * (RFC 1950) stream: the 2-byte header is read here and the deflate data is inflated by jzlib.
 * The 4-byte Adler-32 trailer is left in the input: command 41 skips it, and when verified is set
 * it is compared (without being consumed) with the checksum of the decoded bytes once the deflate
 * data ends. endNested() or finish() return to raw reads right after the deflate data.
 *
 * The inflater takes its input straight from this reader's buffer and leaves what it does not
 * use there (it hands whole unused bytes back at the end of the data), so raw reads always go on
 * at the right place. Decoding is done on demand in the reading thread.
 *
 * The end of the input raises an EOFException, which is not declared (the read methods are
 * called from methods without a throws clause); ScriptRunner.runScript treats it as the normal
 * end of a stream.
 */
public class Decompressor implements Runnable {
    /** Bytes still left in the input; each byte taken, raw or compressed, counts down. */
    int remaining;
    /** Total length of the input; when above 0 no more bytes are taken from the stream. */
    int length;
    /** Bits of the input held by the decoder past the deflate data. jzlib returns whole bytes, so it stays below 8. */
    int depth;
    /** Expected decoded size, when the caller knows it. */
    int outputSize;
    /** True for a live stream: a refill asks only for the bytes the stream has ready. */
    boolean streaming = true;
    /** Whether the Adler-32 trailer is checked when the deflate data ends. */
    boolean verified = true;
    /** Whether the end of the input closes the underlying stream. */
    boolean autoClose = true;

    private InputStream in;
    private byte[] input = new byte[2048];
    private int inPos;
    private int inEnd;
    /** Bytes taken from the stream so far. */
    private int taken;
    private boolean inputEnded;

    private Inflater inflater;
    private Adler32 check;
    private byte[] output;
    private int outPos;
    private int outEnd;
    /** The deflate data of the current section has ended. */
    private boolean finished;

    public Decompressor(InputStream in) {
        this.in = in;
        try {
            remaining = in.available();
        } catch (Exception e) {
        }
    }

    /** Clears all state and enters decode mode at the current position. */
    public void reset() {
        release();
        length = 0;
        depth = 0;
        outputSize = 0;
        taken = 0;
        try {
            remaining = in.available() + inEnd - inPos;
        } catch (Exception e) {
        }
        prepare();
    }

    /** Enters decode mode at the current raw position: reads the zlib header and starts an inflater. */
    public void prepare() {
        release();
        int cmf = rawByte();
        int flg = rawByte();
        // Method 8 (deflate), a header that is a multiple of 31, no preset dictionary.
        if ((cmf & 0x0F) != 8 || ((cmf << 8) | flg) % 31 != 0 || (flg & 0x20) != 0) {
            throw sneaky(new IOException("zlib header"));
        }
        try {
            inflater = new Inflater(true);
        } catch (IOException e) {
            throw sneaky(e);
        }
        output = new byte[2048];
        outPos = 0;
        outEnd = 0;
        finished = false;
        depth = 0;
        check = verified ? new Adler32() : null;
    }

    /** The decoding is done on demand in the reading thread, so the thread the callers start has nothing to do. */
    public void run() {
    }

    public byte readByte() {
        if (inflater == null) {
            return (byte) rawByte();
        }
        if (outPos == outEnd && !inflateMore()) {
            throw sneaky(new EOFException());
        }
        return output[outPos++];
    }

    /** Reads exactly len bytes. */
    public void readRange(byte[] b, int off, int len) {
        while (len > 0) {
            int n;
            if (inflater == null) {
                if (inPos == inEnd && !refill()) {
                    throw sneaky(new EOFException());
                }
                n = Math.min(len, inEnd - inPos);
                System.arraycopy(input, inPos, b, off, n);
                inPos += n;
                remaining -= n;
            } else {
                if (outPos == outEnd && !inflateMore()) {
                    throw sneaky(new EOFException());
                }
                n = Math.min(len, outEnd - outPos);
                System.arraycopy(output, outPos, b, off, n);
                outPos += n;
            }
            off += n;
            len -= n;
        }
    }

    public void readFully(byte[] b) {
        readRange(b, 0, b.length);
    }

    /** Fills out with decoded bytes. */
    public void decompressInto(byte[] out) {
        readRange(out, 0, out.length);
    }

    /** Skips n bytes in the current mode. */
    public void skip(int n) {
        while (n-- > 0) {
            readByte();
        }
    }

    /**
     * Leaves decode mode: decodes through to the end of the deflate data (dropping what the
     * reader left), so that raw reads continue right after it.
     */
    public void endNested() {
        if (inflater == null) {
            return;
        }
        outPos = outEnd;
        while (inflateMore()) {
            outPos = outEnd;
        }
        release();
    }

    /**
     * Raw bytes the decoder took ahead are given back to raw reads. The inflater reads from this
     * reader's own buffer and leaves unused bytes in it, so there is nothing to give back.
     */
    public void rewind() {
    }

    /** Ends decoding and frees the inflater and its buffers. */
    public void release() {
        if (inflater != null) {
            inflater.end();
            inflater = null;
        }
        output = null;
        check = null;
        outPos = 0;
        outEnd = 0;
    }

    /** Ends decoding of a record: to the end of its data, then frees the buffers. */
    public void finish() {
        endNested();
        input = null;
        inPos = 0;
        inEnd = 0;
    }

    /** Ends use: frees the buffers and closes the underlying stream. */
    public void close() {
        release();
        input = null;
        inPos = 0;
        inEnd = 0;
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    /** Next raw byte, 0..255. */
    private int rawByte() {
        if (inPos == inEnd && !refill()) {
            throw sneaky(new EOFException());
        }
        --remaining;
        return input[inPos++] & 0xFF;
    }

    /** Takes more bytes from the stream into the empty buffer; false at its end. */
    private boolean refill() {
        inPos = 0;
        inEnd = 0;
        return fillTo(1);
    }

    /** Reads from the stream until count bytes from inPos are buffered; false when it ends first. */
    private boolean fillTo(int count) {
        if (inPos > 0) {
            System.arraycopy(input, inPos, input, 0, inEnd - inPos);
            inEnd -= inPos;
            inPos = 0;
        }
        while (inEnd < count) {
            if (inputEnded || (length > 0 && taken >= length)) {
                return false;
            }
            int want = input.length - inEnd;
            if (length > 0 && want > length - taken) {
                want = length - taken;
            }
            try {
                if (streaming) {
                    int ready = in.available();
                    want = Math.min(want, Math.max(ready, count - inEnd));
                }
                int n = in.read(input, inEnd, want);
                if (n < 0) {
                    inputEnded = true;
                    if (autoClose) {
                        in.close();
                    }
                    return false;
                }
                inEnd += n;
                taken += n;
            } catch (IOException e) {
                throw sneaky(e);
            }
        }
        return true;
    }

    /** Decodes the next bytes into output; false when the deflate data has ended. */
    private boolean inflateMore() {
        if (finished) {
            return false;
        }
        inflater.setOutput(output, 0, output.length);
        while (true) {
            if (inPos == inEnd && !refill()) {
                throw sneaky(new EOFException());
            }
            int start = inPos;
            inflater.setInput(input, inPos, inEnd - inPos, false);
            int result = inflater.inflate(JZlib.Z_NO_FLUSH);
            inPos = inflater.next_in_index;
            remaining -= inPos - start;
            outPos = 0;
            outEnd = inflater.next_out_index;
            if (check != null && outEnd > 0) {
                check.update(output, 0, outEnd);
            }
            if (result == JZlib.Z_STREAM_END) {
                finished = true;
                if (check != null) {
                    verify();
                }
                return outEnd > 0;
            }
            if (result != JZlib.Z_OK && result != JZlib.Z_BUF_ERROR) {
                throw sneaky(new IOException(inflater.msg));
            }
            if (outEnd > 0) {
                return true;
            }
        }
    }

    /** Compares the Adler-32 trailer that follows the deflate data, leaving it in the input. */
    private void verify() {
        if (!fillTo(4)) {
            throw sneaky(new EOFException());
        }
        long value = ((long) (input[inPos] & 0xFF) << 24) | ((input[inPos + 1] & 0xFF) << 16)
                | ((input[inPos + 2] & 0xFF) << 8) | (input[inPos + 3] & 0xFF);
        if (value != check.getValue()) {
            throw sneaky(new IOException("Adler-32"));
        }
    }

    /** Throws a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
