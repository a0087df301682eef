/*
 * A Reader that picks its character set from a Unicode byte-order mark on the first read or close,
 * then delegates all decoding to an InputStreamReader. The mark itself is consumed, while bytes
 * read past it (or all bytes read, when no mark matches) are pushed back so the decoder sees them.
 * With no mark, the fallback encoding from the constructor is used, or the platform default
 * charset when that fallback is null.
 */
package com.gmail.rupimanager.rupimanager.poi;

import com.gmail.rupimanager.rupimanager.storage.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

class EncodingDetectReader extends Reader {
    private final PushbackInputStream pushback;
    private InputStreamReader decoder = null;
    private final String fallbackEncoding;

    public EncodingDetectReader(InputStream input, String fallbackEncoding) {
        // A pushback capacity of 4 equals the longest mark probed, so every byte read during
        // detection can be returned to the stream.
        this.pushback = new PushbackInputStream(input, 4);
        this.fallbackEncoding = fallbackEncoding;
    }

    private void detectEncoding() throws IOException {
        // Detection runs only once; after decoder is set, later calls skip straight to delegation.
        if (decoder == null) {
            int unread;
            String encoding;
            byte[] bom;
            int i;

            bom = new byte[4];
            // i is the number of bytes actually read, which can be fewer than 4 for a short file,
            // or -1 for an empty one; in either case nothing extra is pushed back.
            i = pushback.read(bom, 0, bom.length);

            // define encoding and number of unread bytes
            if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00) &&
                    (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
                encoding = "UTF-32BE";
                unread = i - 4;
            } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) &&
                    (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
                // UTF-32LE has to be tested before UTF-16LE, because its mark begins with the same
                // FF FE bytes.
                encoding = "UTF-32LE";
                unread = i - 4;
            } else if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) &&
                    (bom[2] == (byte) 0xBF)) {
                encoding = "UTF-8";
                unread = i - 3;
            } else if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
                encoding = "UTF-16BE";
                unread = i - 2;
            } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
                encoding = "UTF-16LE";
                unread = i - 2;
            } else {
                // Unicode BOM mark not found, unread all bytes
                encoding = fallbackEncoding;
                unread = i;
                Logger.info("Text file encoding detect failed, using default encoding=" + encoding);
            }

            Logger.info("Text file detected encoding=" + encoding);

            // The offset i - unread points just past the mark. For example, a 3-byte UTF-8 mark
            // with 4 bytes read pushes back only the byte at index 3.
            if (unread > 0)
                pushback.unread(bom, (i - unread), unread);
            if (encoding==null)
                this.decoder = new InputStreamReader(pushback);
            else
                this.decoder = new InputStreamReader(pushback, encoding);
        }
    }

    @Override
    public void close() throws IOException {
        // close also runs detection, so that decoder is non-null before it is closed.
        detectEncoding();
        decoder.close();
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        detectEncoding();
        return decoder.read(buffer, offset, length);
    }
}
