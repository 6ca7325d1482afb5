package com.pelrivo.android.library.util;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads an image from its url into the app's files (under {@link #getFileName(String)}) and tells its listener.
 * Run it on a thread of its own; the listener is called on that thread.
 */
public class ImageDownloader implements Runnable {

    private static final String TAG = ImageDownloader.class.getSimpleName();

    private static final int TIMEOUT = 15000;

    private final Context context;
    private final String url;
    private final boolean isGif;
    private final ImageLoadListener listener;

    public interface ImageLoadListener {
        void onImageLoaded(String url);

        void onImageFailed(String url);
    }

    public ImageDownloader(Context context, String url, boolean isGif, ImageLoadListener listener) {
        // The application context, so a download never holds on to an activity.
        this.context = context.getApplicationContext();
        this.url = url;
        this.isGif = isGif;
        this.listener = listener;
    }

    /**
     * @return the name of the url's file in the app's files: a digest of the whole url, then the url's last path segment
     *         (so the name keeps the image's extension)
     */
    public static String getFileName(String url) {
        String name = url;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        // A url ending with "/" still names its last segment.
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        // Only the last path segment, without the query; a segment "Logo 1.png" becomes
        // "Logo_1.png".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 100 characters, so the extension survives.
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        // The digest covers the whole url with its query, so urls differing only in the query get
        // different files.
        return digest(url) + "_" + name;
    }

    /**
     * @return the file the image of the url is (or will be) stored in
     */
    public static File getFile(Context context, String url) {
        return context.getFileStreamPath(getFileName(url));
    }

    @Override
    public void run() {
        boolean loaded = false;
        File temp = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int responseCode = connection.getResponseCode();
            // Any response but 200 is a failure, without a file.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("response code " + responseCode);
            }
            // the image is written beside its file and moved there when complete, so no one reads half a file
            temp = File.createTempFile(getFileName(url), ".tmp", context.getFilesDir());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // A temp file that is no image is deleted by the catch below.
            if (!isImage(temp)) {
                throw new IOException("no " + (isGif ? "gif" : "image") + " data");
            }
            if (!temp.renameTo(getFile(context, url))) {
                throw new IOException("can't store " + getFileName(url));
            }
            loaded = true;
            Logger.debug(TAG, "image loaded: " + url);
        } catch (Exception e) {
            Logger.warn(TAG, "can't load image " + url + ": " + e.getMessage());
            if (temp != null) {
                temp.delete();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Outside the try: the listener is called exactly once, and its exceptions are not taken
        // for a failed download.
        if (loaded) {
            listener.onImageLoaded(url);
        } else {
            listener.onImageFailed(url);
        }
    }

    /**
     * a gif is read frame by frame later (GifDecoder), so only its signature is checked; other images must decode
     */
    private boolean isImage(File file) throws IOException {
        if (isGif) {
            byte[] signature = new byte[4];
            InputStream in = new FileInputStream(file);
            try {
                // A file shorter than 4 bytes is no gif.
                return in.read(signature) == 4 && "GIF8".equals(new String(signature, StandardCharsets.US_ASCII));
            } finally {
                in.close();
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header; outWidth and outHeight stay below 1 when the file can't be
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Two hex digits per byte, so an MD5 digest gives 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is always there
            throw new IllegalStateException(e);
        }
    }
}
