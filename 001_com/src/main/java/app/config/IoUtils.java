/*
 * Static helpers for reading whole streams and files, writing a string to a file, an MD5 hex
 * digest and a recursive directory size. The read helpers funnel through copyStream into an
 * in-memory buffer, then decode or return the bytes. Errors are printed and turned into null or
 * false rather than thrown. readStreamToBytes and readStreamWithCharset close the stream they are
 * given, so callers hand it over for good.
 */
package app.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

public class IoUtils {
    /**
     * Copies in 4 KB chunks until read reports end of stream; neither stream is closed or flushed
     * here, which is left to the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024 * 4];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    /**
     * Returns null when the file is null, missing or fails to read; the bytes are decoded with the
     * platform default charset.
     */
    public static String readFileToString(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        FileInputStream ins = null;
        ByteArrayOutputStream out = null;
        try {
            ins = new FileInputStream(file);
            out = new ByteArrayOutputStream(1024 * 4);
            copyStream(ins, out);
            return out.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Truncates and overwrites the file, encoding the text in the platform default charset;
     * returns true only after both write and flush succeed.
     */
    public static boolean writeStringToFile(File file, String content) {
        if (content == null || file == null) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * A null charset falls back to the platform default; an unknown charset name or a failed read
     * yields null.
     */
    public static String readStreamWithCharset(InputStream ins, String charset) {
        byte[] bytes = readStreamToBytes(ins);
        if (bytes != null) {
            if (charset == null) {
                return new String(bytes);
            } else {
                try {
                    return new String(bytes, charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Closes the input stream on every path, success included, so the stream cannot be read again
     * afterwards.
     */
    public static byte[] readStreamToBytes(InputStream ins) {
        if (ins == null) {
            return null;
        }

        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream(1024 * 4);
            copyStream(ins, out);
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

    public static String readStreamAsString(InputStream ins) {
        return readStreamWithCharset(ins, null);
    }

    /**
     * Produces 32 lowercase hex characters from the default-charset bytes of the input; a null
     * input gives an empty string.
     */
    public static String md5(String str) {
        try {
            if (str != null) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] bytes = md.digest(str.getBytes());
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < bytes.length; i++) {
                    // Masking with 0xFF keeps negative bytes positive, and a single digit is
                    // zero-padded, e.g. byte 0x0a becomes "0a", so each byte takes exactly two
                    // characters.
                    String temp = Integer.toHexString(bytes[i] & 0xFF);
                    if (temp.length() == 1) {
                        sb.append('0');
                    }
                    sb.append(temp);
                }
                str = sb.toString();
            } else {
                str = "";
            }
        } catch (NoSuchAlgorithmException e) {
        }
        return str;
    }

    /**
     * Sums file lengths breadth-first; a path that is not a listable directory contributes
     * nothing, and any exception stops the walk and returns the sum gathered so far.
     */
    public static long directorySize(final File dir) {
        long sum = 0;
        try {
            // 使用队列，并且初始时仅仅缓存目录本身而不是去查找子目录！
            final LinkedList<File> list = new LinkedList<>();
            // push puts the root at the head, offer appends subdirectories at the tail and poll
            // takes from the head, so the list acts as a FIFO queue.
            list.push(dir);
            File f;
            while (list.size() > 0) {
                f = list.poll();
                final File[] files = f.listFiles();
                if (null != files) {
                    for (final File file : files) {
                        if (file.isDirectory()) {
                            list.offer(file);
                        } else {
                            sum += file.length();
                        }
                    }
                }
            }
        } catch (final Exception e) {
        }
        return sum;
    }
}
