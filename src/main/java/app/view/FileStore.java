/*
 * Reads and writes whole files as bytes or UTF-8 text, addressing each file by a folder and a
 * name, with a null folder resolved to the shared static base path. All reads go through
 * readBytes, which gives null for a missing or failing file; the bytes are then wrapped in a
 * BinaryReader or a String. All writes go through writeBytes, which creates parent folders and
 * reports success as a boolean. Assets are read through the app context rather than the file
 * system.
 */
package app.view;

import app.core.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Files of the app, each named by a folder and a file name; a null folder means the base path.
 */
public class FileStore {
    static String basePath;

    public static void setBasePath(String path) {
        basePath = path;
    }

    static File file(String dir, String name) {
        return new File(dir == null ? basePath : dir, name);
    }

    static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops at the first read that returns zero or fewer bytes, which includes -1
            // at end of stream.
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            // The stream is closed here even when reading throws, so callers pass a freshly opened
            // stream and must not use it afterwards.
            in.close();
        }
    }

    static byte[] readBytes(String dir, String name) {
        File f = file(dir, name);
        // A missing path, or one naming a folder, gives null without trying to open it.
        if (!f.isFile()) return null;
        try {
            return readAll(new FileInputStream(f));
        } catch (Exception ex) {
            // Any read failure is reported as null, the same as a missing file.
            return null;
        }
    }

    /**
     * Null when the file is missing or unreadable.
     */
    public static BinaryReader readFile(String dir, String name) {
        byte[] bytes = readBytes(dir, name);
        return bytes == null ? null : new BinaryReader(bytes, bytes.length);
    }

    /**
     * The file as UTF-8 text, or null when it is missing.
     */
    public static String read(String dir, String name) {
        byte[] bytes = readBytes(dir, name);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A file of the app's assets, or null when there is none.
     */
    public static BinaryReader openAsset(String name) {
        try {
            // open throws when there is no such asset; that lands in the catch and gives null.
            byte[] bytes = readAll(AppContext.get().getAssets().open(name));
            return new BinaryReader(bytes, bytes.length);
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean writeBytes(byte[] bytes, int offset, int count, String dir, String name) {
        File f = file(dir, name);
        // Parent folders are made first so that writing into a new folder can succeed; if mkdirs
        // fails, it shows only as the open failing.
        f.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(bytes, offset, count);
            } finally {
                // Closing in finally releases the file even when the write throws; the exception
                // then reaches the outer catch and gives false.
                out.close();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean writeFile(BinaryWriter writer, String dir, String name) {
        // Only the first size bytes are written, since the writer's array is usually larger than
        // its content.
        return writeBytes(writer.getBytes(), 0, writer.size(), dir, name);
    }

    public static boolean write(String text, String dir, String name) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return writeBytes(bytes, 0, bytes.length, dir, name);
    }

    public static void delete(String dir, String name) {
        file(dir, name).delete();
    }

    public static boolean exists(String dir, String name) {
        return file(dir, name).isFile();
    }

    /**
     * Seconds since the file was last written, or 0 when it is missing.
     */
    public static long getAge(String dir, String name) {
        File f = file(dir, name);
        // The age is in whole seconds, truncated, so a file written 2.9 seconds ago counts as 2.
        return f.isFile() ? (System.currentTimeMillis() - f.lastModified()) / 1000 : 0;
    }

    public static int fileSize(String dir, String name) {
        // File.length gives 0 for a missing file, so this does too.
        return (int) file(dir, name).length();
    }
}
