package com.altevo.easycoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps lesson videos in the app's cache directory so they play without streaming. A video is
 * downloaded on a background thread into a temporary file and renamed only once it is complete,
 * so searchForVideo never returns a partial file.
 */
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final String VIDEO_DIR = "videos";
    private static final String TEMP_SUFFIX = ".part";
    // Names being downloaded, shared by all instances, so one video is fetched only once at a time.
    private static final Set<String> downloading = new HashSet<>();

    public CacheManager() {
    }

    /**
     * Downloads the video in the background, unless it is already cached or being downloaded.
     * The CDN is tried first, then the configured backend domain, like VideoPlayerActivity does.
     */
    public void addVideo(Context context, String videoName) {
        if (videoName == null || videoName.isEmpty() || searchForVideo(context, videoName) != null) return;
        synchronized (downloading) {
            if (!downloading.add(videoName)) return;
        }

        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPref = appContext.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        String mainDomain = sharedPref.getString("main_domain", appContext.getString(R.string.defaultBackendDomain));
        File dir = getVideoDir(appContext);

        new Thread(() -> {
            try {
                File temp = new File(dir, videoName + ".mp4" + TEMP_SUFFIX);
                File target = new File(dir, videoName + ".mp4");
                boolean complete = download("https://videos-cdn.example/videos/python/" + videoName + ".mp4", temp)
                        || download("https://" + mainDomain + "/ezcoder/videos/python/" + videoName + ".mp4", temp);
                if (complete && temp.renameTo(target)) {
                    Log.d(TAG, "cached " + target.getName());
                } else {
                    temp.delete();
                    Log.d(TAG, "could not cache " + videoName);
                }
            } finally {
                synchronized (downloading) {
                    downloading.remove(videoName);
                }
            }
        }).start();
    }

    /**
     * Deletes the cached copy (and any unfinished download file) of the video.
     */
    public void removeVideo(Context context, String videoName) {
        File dir = getVideoDir(context);
        File target = new File(dir, videoName + ".mp4");
        if (target.exists() && target.delete()) Log.d(TAG, "removed " + target.getName());
        new File(dir, videoName + ".mp4" + TEMP_SUFFIX).delete();
    }

    /**
     * Returns the complete cached video, or null when it is not cached.
     */
    public File searchForVideo(Context context, String videoName) {
        File file = new File(getVideoDir(context), videoName + ".mp4");
        if (file.isFile() && file.length() > 0) return file;
        return null;
    }

    private File getVideoDir(Context context) {
        File dir = new File(context.getCacheDir(), VIDEO_DIR);
        if (!dir.exists() && !dir.mkdirs()) Log.e(TAG, "Directory not created");
        return dir;
    }

    /**
     * Writes the body of a 200 response to file. Returns false on any other status, on an error,
     * or when fewer bytes arrived than the server announced.
     */
    private boolean download(String address, File file) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "HTTP " + conn.getResponseCode() + " : " + address);
                return false;
            }
            long expected = conn.getContentLength();
            long written = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                }
            }
            return written > 0 && (expected < 0 || written == expected);
        } catch (IOException e) {
            Log.d(TAG, "download failed: " + address + " " + e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
