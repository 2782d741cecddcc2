/*
 * Wraps a stream and decompresses it with GZIPInputStream when it starts with the gzip magic bytes
 * 0x1f 0x8b. Any other stream passes through byte for byte. HeaderPeekStream reads the first two
 * bytes up front so they can be tested, then hands them back out ahead of the rest of the source.
 * Every read and close on the wrapper goes to whichever stream the constructor chose.
 */
package com.raltetra.fyngeez.download;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GzipAwareInputStream extends InputStream {

    InputStream stream;

    public GzipAwareInputStream(InputStream stream) throws IOException {
        HeaderPeekStream hp = new HeaderPeekStream(stream);
        // A stream shorter than two bytes holds -1 in the missing slots, so it never matches and
        // is passed through.
        if (hp.getFirstByte() == 0x1f && hp.getSecondByte() == 0x8b) {
            try {
                this.stream = new GZIPInputStream(hp);
            } catch (EOFException e) {
                this.stream = hp;
            }
        } else {
            this.stream = hp;
        }
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

    static class HeaderPeekStream extends InputStream {

        private final InputStream source;

        /**
         * Holds -1 when the source was empty, as does secondByte when it had fewer than two bytes.
         */
        int firstByte;

        int secondByte;

        /**
         * Counts bytes handed out, though only the values 0 and 1 change behaviour.
         */
        int position = 0;

        /**
         * -1 means both header bytes exist, 0 means the source was empty, and 1 means it held
         * exactly one byte.
         */
        int state = -1;

        /**
         * Both bytes are read eagerly, so creating the stream already blocks on the source.
         */
        HeaderPeekStream(InputStream source) throws IOException {
            this.source = source;
            firstByte = source.read();
            secondByte = source.read();
            if (firstByte == -1) {
                state = 0;
            } else if (secondByte == -1) {
                state = 1;
            }
        }

        @Override
        public void close() throws IOException {
            source.close();
        }

        public int getFirstByte() {
            return firstByte;
        }

        public int getSecondByte() {
            return secondByte;
        }

        @Override
        public int read() throws IOException {
            // With one byte, that byte is returned once and then end of stream is reported.
            if (state == 0) {
                return -1;
            } else if (state == 1) {
                if (position == 0) {
                    ++position;
                    return firstByte;
                }
                return -1;
            }
            if (position == 0) {
                ++position;
                return firstByte;
            } else if (position == 1) {
                ++position;
                return secondByte;
            } else {
                // Past the header, single reads go straight to the source.
                ++position;
                return source.read();
            }
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            } else if (len == 1) {
                // A one-byte request goes through read(), so the state and position handling lives
                // in one place.
                int firstByte = read();
                if (firstByte == -1) {
                    return -1;
                }
                b[off] = (byte) firstByte;
                return 1;
            }
            if (state == 0) {
                return -1;
            } else if (state == 1 && position == 0) {
                b[off] = (byte) read();
                return 1;
            } else if (state == 1) {
                return -1;
            }
            int dest = off;
            // Example: at position 0 with len 8, the two header bytes go to b[off] and b[off+1],
            // and the source is asked for 6 more at off+2. A full source read then returns 6+2=8.
            if (position == 0) {
                b[off] = (byte) firstByte;
                b[off+1] = (byte) secondByte;
                position = 2;
                dest = off + 2;
                len -= 2;
            } else if (position == 1) {
                b[off] = (byte) secondByte;
                position = 2;
                dest = off + 1;
                --len;
            }
            // len is at least 2 on entry, so after subtracting the header it is never negative; a
            // len of 0 here makes the source return 0.
            int read = source.read(b, dest, len);
            if (read == -1) {
                // only the peeked header bytes, if any, were copied
                int actual = dest - off;
                if (actual == 0) {
                    return -1;
                } else {
                    return actual;
                }
            }
            return read + dest - off;
        }
    }
}
