package com.espertech.esperdds.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of whole message bodies, used for XML replies above the control bus size limit.
 * decompress(compress(x)) gives back x.
 */
public class CompressDecompressUtil {

    public static byte[] compress(byte[] input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        zip.write(input);
        zip.close();
        return out.toByteArray();
    }

    /**
     * Throws IOException when the input is not GZIP data.
     */
    public static byte[] decompress(byte[] input) throws IOException {
        GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(input));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int len;
        while ((len = zip.read(chunk)) != -1) {
            out.write(chunk, 0, len);
        }
        zip.close();
        return out.toByteArray();
    }
}
