/*
 * Converts whole byte buffers to and from zlib-compressed form with the JDK Deflater and Inflater.
 * A helper first reads an InputStream fully into memory before decompressing it.
 */
package com.valrelio.sync.mms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ZipUtils {

    private static byte[] readFully(InputStream input) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

    public static String decompress(InputStream in) throws IOException, DataFormatException {
        return decompressToString(readFully(in));
    }

    public static String decompressToString(byte[] data) throws IOException, DataFormatException {
        Inflater decompresser = new Inflater();
        decompresser.setInput(data);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        byte[] buf = new byte[1024];
        int count = 1;
        // The loop also stops when inflate returns 0, which happens when input runs out or a
        // preset dictionary is needed. In that case truncated data gives partial text instead of
        // an error.
        while (!decompresser.finished() && count > 0) {
            count = decompresser.inflate(buf);
            outputStream.write(buf, 0, count);
        }
        decompresser.end();
        outputStream.close();
        // The bytes are decoded with the platform's default charset.
        return outputStream.toString();
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        Deflater compresser = new Deflater();
        compresser.setInput(data);
        // finish must come before the loop. Without it, deflate keeps waiting for more input and
        // finished never becomes true.
        compresser.finish();
        byte[] buf = new byte[1024];
        while (!compresser.finished()) {
            int count = compresser.deflate(buf);
            outputStream.write(buf, 0, count);
        }
        compresser.end();
        outputStream.close();
        return outputStream.toByteArray();
    }

}
