package com.garlavo.android.common.connection.cache.disc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte entries kept as files in one folder, one file a key; the file name is derived from the key.
 */
public class DiscCache {

    private final File mDir;

    public DiscCache(File dir) {
        mDir = dir;
        mDir.mkdirs();
    }

    public boolean contains(String key) {
        return key != null && fileOf(key).isFile();
    }

    /**
     * @return the bytes stored under key, or null when there are none
     */
    public byte[] get(String key) {
        if (!contains(key)) return null;
        File file = fileOf(key);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return off == data.length ? data : null;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void put(String key, byte[] data) {
        File tmp = new File(mDir, fileOf(key).getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        // A reader never sees a half-written entry.
        tmp.renameTo(fileOf(key));
    }

    private File fileOf(String key) {
        return new File(mDir, Integer.toHexString(key.hashCode()) + "_" + key.length());
    }
}
