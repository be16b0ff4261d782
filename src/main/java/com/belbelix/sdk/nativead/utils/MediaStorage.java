package com.belbelix.sdk.nativead.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belbelix.sdk.utils.FileUtils;
import com.belbelix.sdk.utils.HashUtils;
import com.belbelix.sdk.utils.IOUtils;
import com.belbelix.sdk.vast.util.VASTLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Convenient file storage class. Intended to use for storing the videos.
 */
public class MediaStorage {

    private final Context context;
    private final SharedPreferences preferences;
    private final File cacheDir;
    private final long ttlMillis;


    /**
     * @param context context
     * @param ttlMillis Time-to-live in milliseconds
     */
    public MediaStorage(Context context, long ttlMillis) {
        this.context = context;
        // Every instance shares this one folder under the app cache dir, so files saved by one
        // instance can be expired by another that uses a different TTL.
        this.cacheDir = new File(this.context.getCacheDir(), "mediaCache");
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.ttlMillis = ttlMillis;
    }

    /**
     * getting time, when filePath was cached last time
     *
     * @param preferences where data is stored
     * @param filePath path of file for which we need cache last time
     * @return a time, when data was cached last time
     */
    static long getLastModified(SharedPreferences preferences, String filePath) {
        // A file with no recorded timestamp reads as 0, which makes it look expired at once. Files
        // left over from a cleared preference store are therefore deleted on the next sweep.
        return preferences.getLong("avo_core_cache_last_modified_" + filePath, 0L);
    }

    /**
     * updating last modification time
     *
     * @param preferences where data is stored
     * @param filePath path of file for which we need to ``update cache last time''
     */
    static void updateLastModified(SharedPreferences preferences, String filePath) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("avo_core_cache_last_modified_" + filePath, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Deletes the files whose time-to-live has expired
     *
     * @param dir folder with saved video files
     */
    private void deleteExpiredFiles(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteExpiredFiles(file);
                    } else {
                        final long cacheTime =
                                getLastModified(preferences, file.getAbsolutePath());
                        // Age is measured from the last save or lookup, not from the file's own
                        // mtime. A zero or negative TTL therefore deletes every file other than
                        // ones touched this millisecond.
                        if (System.currentTimeMillis() - cacheTime > ttlMillis) {
                            final boolean deleted = file.delete();
                            if (!deleted) {
                                VASTLog.d("Failed to delete file: " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the path of the cached file for the specified video
     *
     * @param url video file url
     * @return absolute path of the cached file, or null if there is no cached file
     */
    public String getCacheUrl(String url) {
        String fileUrl = null;
        // The file name is the MD5 of the URL, so the same URL always maps to the same file and a
        // later save overwrites it.
        final File cacheFile = new File(cacheDir, HashUtils.asMD5(url));
        if (cacheFile.exists()) {
            // The timestamp is refreshed before the sweep, so the file being returned is not
            // deleted by the sweep that follows.
            updateLastModified(preferences, cacheFile.getAbsolutePath());
            deleteExpiredFiles(cacheDir);
            fileUrl = cacheFile.getAbsolutePath();
        }
        return fileUrl;
    }

    /**
     * Caches the video by given stream and url in application cache directory
     *
     * @param in the stream
     * @param url the resource url
     * @throws IOException when the cache directory is not a directory or the file can't be written
     * @return path to file
     */
    public String save(InputStream in, String url) throws IOException {
        if (cacheDir.exists()) {
            if (!cacheDir.isDirectory()) {
                throw new IOException("[" + cacheDir + "] is not a directory");
            }
        } else if (!cacheDir.mkdirs() && !cacheDir.isDirectory()) {
            throw new IOException("[" + cacheDir + "] is not a directory");
        }

        final String fileName = HashUtils.asMD5(url);
        // Writing goes to a temp file first, so a failed or partial download never appears under
        // the final name that getCacheUrl checks.
        final File tempFile = FileUtils.createTempFile(cacheDir, fileName + ".temp");
        IOUtils.writeTo(tempFile, in);

        final File dstFile = FileUtils.createFile(cacheDir, fileName);
        FileUtils.renameFile(dstFile, tempFile);

        // The timestamp is recorded before sweeping, so the file just saved survives that sweep.
        updateLastModified(preferences, dstFile.getAbsolutePath());
        deleteExpiredFiles(cacheDir);

        return dstFile.getAbsolutePath();
    }
}
