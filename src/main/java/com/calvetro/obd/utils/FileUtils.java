/*
 * Reads and writes whole text files by name in the app's private files directory and reads raw
 * resources, all as UTF-8 through one shared read helper; failures are logged and turned into null
 * or silently ignored.
 */
package com.calvetro.obd.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text files in the app's own storage, and raw resources read as text.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getName();

    public static boolean isExistMyFile(Context context, String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    /**
     * Gives null when the file cannot be read.
     */
    public static String getMyFile(Context context, String name) {
        try {
            // A missing file throws FileNotFoundException, an IOException, so it also gives null.
            return read(context.openFileInput(name));
        } catch (IOException e) {
            Log.d(TAG, "getMyFile " + name + " " + e.getMessage());
            return null;
        }
    }

    public static void saveMyFile(Context context, String name, String text) {
        // MODE_PRIVATE replaces any earlier content; a failed write is only logged, so the caller
        // cannot tell.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.d(TAG, "saveMyFile " + name + " " + e.getMessage());
        }
    }

    public static String getRawData(Context context, int resId) {
        try {
            return read(context.getResources().openRawResource(resId));
        } catch (IOException e) {
            Log.d(TAG, "getRawData " + e.getMessage());
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps a multi-byte character split across two 4096-byte
            // reads intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed here in every case, so callers must not reuse it.
            in.close();
        }
    }
}
