/*
 * Keeps results per key at two levels, so a service can answer with the last good server text when
 * a request fails. AbstractService checks memory first and then calls get, whose Closure performs
 * the request. A successful text overwrites the key's file before it is returned. The memory map
 * and the files are independent, and nothing here copies one into the other.
 */
package com.brivovio.dalevida.service;

import android.content.Context;

import com.brivovio.dalevida.interfaces.Closure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two levels: deserialized results kept in memory for the life of the process, and the server's
 * text kept in a file per key under the app's cache directory, which is what is read when the
 * server can't be reached.
 */
public class CacheClient {

    private final Context context;
    /**
     * Lookups and puts from several threads need no lock; the map rejects null keys and values.
     */
    private final Map<String, Object> memory = new ConcurrentHashMap<>();

    public CacheClient(Context context) {
        this.context = context;
    }

    public Object getFromMemory(String key) {
        return memory.get(key);
    }

    public void putInMemory(String key, Object value) {
        memory.put(key, value);
    }

    /**
     * The text apiCall fetches, saved under key; when the call fails, the text saved last time. With
     * nothing saved, the call's exception is thrown on.
     */
    public String get(String key, Closure apiCall) {
        // The key is used directly as the file name, so it must be a valid name inside the cache
        // directory.
        File file = new File(context.getCacheDir(), key);
        try {
            String text = (String) apiCall.call();
            // A failed write is only printed; the fresh text is still returned.
            write(file, text);
            return text;
        } catch (RuntimeException ex) {
            if (!file.exists()) {
                throw ex;
            }
            return read(file);
        }
    }

    /**
     * Only the file is removed; a result under the same key in memory is kept and still answers
     * AbstractService.get.
     */
    public void invalidFile(String key) {
        new File(context.getCacheDir(), key).delete();
    }

    private void write(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String read(File file) {
        // The buffer is sized once from the file's length. The loop stops early at end of stream,
        // and offset trims the string to the bytes that arrived.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            for (int read; offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1; ) {
                offset += read;
            }
            return new String(bytes, 0, offset, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable file gives an empty text, which AbstractService deserializes like any
            // other.
            return "";
        }
    }
}
