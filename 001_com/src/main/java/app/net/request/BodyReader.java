/*
 * Reads an entire stream into a byte array for HttpResponse when no progress is reported, with
 * copyStream as a standalone chunked copy helper.
 */
package app.net.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class BodyReader {

    /**
     * Copies 4 KB at a time until end of stream without closing either side.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024 * 4];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    /**
     * Returns null for a null stream or a read error; the stream is closed afterwards even on
     * success, so the caller must not read it again.
     */
    public static byte[] readStreamToBytes(InputStream ins) {
        if (ins == null) {
            return null;
        }

        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream(1024 * 4);
            byte[] buf = new byte[1024 * 4];
            int len = ins.read(buf);
            while (len > 0) {
                out.write(buf, 0, len);
                len = ins.read(buf);
            }
            byte[] bytes = out.toByteArray();
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }
}
