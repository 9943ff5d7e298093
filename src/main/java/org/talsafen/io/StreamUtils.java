/*
 * Provides helpers that pump bytes from an input stream to an output stream through a fixed
 * buffer, and builds on that pump to read a stream into a string, copy files and make an in-memory
 * copy of a stream. Each helper passes through copyStream(InputStream, OutputStream, boolean),
 * whose close flag decides whether both streams are closed after the copy.
 */
package org.talsafen.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	
	private static final int BUFFER_SIZE = 1024;

    /**
     * Encodes the string as UTF-8 before copying, so out receives UTF-8 bytes whatever the
     * platform charset is.
     */
    public static void copyStream(String inString, OutputStream out, boolean close) throws IOException {
        InputStream in = new ByteArrayInputStream(inString.getBytes("UTF-8"));
        copyStream(in, out, close);
    }
    public static void copyStream(InputStream in, OutputStream out, boolean close) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len = 0;
        // read returns -1 only at end of stream; a read of zero bytes writes nothing and the loop
        // goes on.
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }
        if (close) {
            in.close();
            out.close();
        }
    }
    public static String getContentAsString(InputStream in, boolean close) throws IOException {
        return getContentAsString(in, close, "UTF-8");
    }
    public static String getContentAsString(InputStream in, boolean close, String charset) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out, close);
        // Decodes the whole buffered content at once, so a multibyte character split across two
        // buffer reads still decodes correctly.
        return new String(out.toByteArray(), charset);
    }
    public static void copyFile(File in, File out) throws IOException {
        // createNewFile does nothing when out already exists; the FileOutputStream then truncates
        // it.
        out.createNewFile();
        StreamUtils.copyStream(new FileInputStream(in),
                               new FileOutputStream(out),
                               true);
    }

    public static void copyFile(String pathIn, String pathOut) throws IOException {
        File in = new File(pathIn);
        File out = new File(pathOut);
        copyFile(in, out);
    }

    /**
     * Drains in completely without closing it, so the caller still owns in; the returned stream
     * replays the same bytes from memory.
     */
    public static InputStream cloneStream(InputStream in) throws IOException {
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            copyStream(in, temp, false);
            temp.close();
        ByteArrayInputStream clone = new ByteArrayInputStream(temp.toByteArray());
        return clone;
    }

}
