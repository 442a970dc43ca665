/*
 * Wraps an InputStream as a character reader that, on the first read, looks for a byte order mark,
 * drops it and picks the charset it names. Every read method calls initialize first, which builds
 * the InputStreamReader only once; later reads go straight to it. close shuts the reader if one
 * was built, otherwise the pushback stream.
 */
package com.garlavo.android.common.connection.assist;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;

public final class UnicodeReader implements Closeable {

    private static final BOM[] BOMS_SEQUENCE = BOM.values();
    /**
     * At most four bytes are inspected and pushed back, so the pushback buffer is sized to match.
     */
    private static final int BOM_SIZE = 4;
    private final PushbackInputStream mPBInputStream;
    private final String mDefaultEncoding;
    private InputStreamReader mInputStreamReader;

    public UnicodeReader(InputStream inputStream, String defaultEncoding) {
        mPBInputStream = new PushbackInputStream(inputStream, BOM_SIZE);
        mDefaultEncoding = defaultEncoding;
    }

    public int read() throws IOException {
        initialize();
        return mInputStreamReader.read();
    }

    public int read(char[] buf) throws IOException {
        initialize();
        return mInputStreamReader.read(buf);
    }

    public int read(char[] buf, int start, int count) throws IOException {
        initialize();
        return mInputStreamReader.read(buf, start, count);
    }

    @Override
    public void close() throws IOException {
        if (mInputStreamReader != null) {
            mInputStreamReader.close();
        } else {
            mPBInputStream.close();
        }
    }

    private void initialize() throws IOException {
        if (mInputStreamReader == null) {
            byte[] bom = new byte[BOM_SIZE];
            // One read may return fewer than four bytes, or -1 at end of stream; then no mark
            // longer than readSize can match, and unread stays at or below zero, so nothing is
            // pushed back.
            int readSize = mPBInputStream.read(bom, 0, bom.length);

            int unread = readSize;
            String encoding = mDefaultEncoding;
            for (BOM localBOM : BOMS_SEQUENCE) {
                int matchSize = localBOM.match(bom, readSize);
                if (matchSize > 0) {
                    // Example: EF BB BF 41 matches UTF_8 with size 3, so unread is 1 and only 0x41
                    // is pushed back for the reader.
                    unread = readSize - matchSize;
                    // If the marked charset is not supported here, the mark is still dropped and
                    // the default encoding is used.
                    if (localBOM.isSupported) {
                        encoding = localBOM.encoding;
                    }
                    break;
                }
            }
            if (unread > 0) {
                mPBInputStream.unread(bom, readSize - unread, unread);
            }
            // A null default with no usable mark falls back to the platform default charset.
            if (encoding == null) {
                mInputStreamReader = new InputStreamReader(mPBInputStream);
            } else {
                mInputStreamReader = new InputStreamReader(mPBInputStream, encoding);
            }
        }
    }

    public enum BOM {

        //@formatter:off
        UTF_8("UTF-8", (byte) 0xEF, (byte) 0xBB, (byte) 0xBF),
        UTF_16BE("UTF-16BE", (byte) 0xFE, (byte) 0xFF),
        UTF_32BE("UTF_32BE", (byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF),
        // Ahead of UTF_16LE, whose mark is the first half of this one: values() is the match order.
        UTF_32LE("UTF-32LE", (byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00),
        UTF_16LE("UTF-16LE", (byte) 0xFF, (byte) 0xFE);
        //@formatter:on

        public final boolean isSupported;
        public final String encoding;
        protected final byte[] bytes;

        BOM(String encoding, byte... bytes) {
            // Checked once per constant when the enum is loaded.
            this.isSupported = isSupported(encoding);
            this.encoding = encoding;
            this.bytes = bytes;
        }

        /**
         * Returns the mark's length when at least that many bytes were read and they begin data,
         * otherwise -1.
         */
        public int match(byte[] data, int size) {
            int bytesSize = bytes.length;
            if (size >= bytesSize) {
                for (int index = 0; index < bytesSize; index++) {
                    if (data[index] != bytes[index]) {
                        return -1;
                    }
                }
                return bytesSize;
            }
            return -1;
        }

        private static boolean isSupported(String encoding) {
            boolean result = false;
            try {
                // Charset.isSupported throws for illegal or null names; those count as
                // unsupported.
                result = Charset.isSupported(encoding);
            } catch (RuntimeException e) {
                // ignore
            }
            return result;
        }
    }
}
