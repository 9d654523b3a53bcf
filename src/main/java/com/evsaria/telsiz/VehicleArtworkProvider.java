/*
 * Serves per-channel artwork images as read-only content URIs, downloading each image over HTTPS
 * into a cache directory. buildChannelUri records a channel's image URL in a process-wide map and
 * returns its URI. openFile maps that URI back to the URL and streams the cached file through a
 * pipe, refreshing the file first when it is missing or stale. Downloads are written to a temp
 * file, committed by rename, and then the cache is trimmed to its size limit.
 */
package com.evsaria.telsiz;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VehicleArtworkProvider extends ContentProvider {
    private static final String AUTHORITY = "com.evsaria.telsiz.vehicleart";
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, so a cached image is refreshed once it is more than six
     * hours old.
     */
    private static final long REFRESH_AFTER_MS = 6L * 60L * 60L * 1000L;
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes caps both a download and each copy into the pipe.
     */
    private static final int MAX_BYTES = 5 * 1024 * 1024;
    /**
     * This is the total size of cached .img files that trimCache keeps after each successful
     * download (32 MiB).
     */
    private static final long MAX_CACHE_BYTES = 32L * 1024L * 1024L;
    private static final int READ_TIMEOUT_MS = 8_000;

    /**
     * Maps channel id to artwork URL and is filled only by buildChannelUri, so openFile fails for
     * channels not registered since the process started.
     */
    private static final Map<String, String> artworkUrls = new ConcurrentHashMap<>();

    static Uri buildChannelUri(String channelId, String artworkUrl) {
        // Blank or missing inputs produce no URI and leave the map unchanged.
        if (channelId == null || channelId.trim().isEmpty() || artworkUrl == null || artworkUrl.trim().isEmpty()) {
            return null;
        }
        String id = channelId.trim();
        // A later call for the same channel replaces the URL, which also changes the name of its
        // cache file.
        artworkUrls.put(id, artworkUrl.trim());
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .appendPath("channel")
            .appendPath(id)
            .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(
        Uri uri,
        String[] projection,
        String selection,
        String[] selectionArgs,
        String sortOrder
    ) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("vehicle_artwork_read_only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(
        Uri uri,
        ContentValues values,
        String selection,
        String[] selectionArgs
    ) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("vehicle_artwork_read_only");
        String channelId = channelFromUri(uri);
        String url = artworkUrls.get(channelId);
        if (url == null) throw new FileNotFoundException("vehicle_artwork_unknown");
        // openPipeHelper hands back the read end at once and runs writeArtwork in the background,
        // so the download does not block this call.
        return openPipeHelper(uri, "image/*", null, url, (output, target, mimeType, opts, sourceUrl) ->
            writeArtwork(channelId, output, target, mimeType, opts, sourceUrl)
        );
    }

    /**
     * Refreshes the cache when the file is missing or older than REFRESH_AFTER_MS, then copies it
     * into the pipe. Failures are logged rather than thrown because the caller already holds the
     * read end.
     */
    private void writeArtwork(
        String channelId,
        ParcelFileDescriptor output,
        Uri uri,
        String mimeType,
        Bundle opts,
        String url
    ) {
        try {
            File cached = cacheFile(channelId, url);
            // When a refresh of an existing file fails, execution still reaches the copy and
            // serves the older copy, because downloadTo only throws when no cached file exists.
            if (!cached.isFile() || System.currentTimeMillis() - cached.lastModified() > REFRESH_AFTER_MS) {
                downloadTo(url, cached);
            }
            try (
                InputStream in = new FileInputStream(cached);
                FileOutputStream out = new FileOutputStream(output.getFileDescriptor())
            ) {
                // The limit applies here too, so an oversized cache file stops with an exception
                // after at most 5 MiB has been written.
                copyLimited(in, out, MAX_BYTES);
            }
        } catch (Exception error) {
            Log.w("VehicleArtwork", "Unable to provide vehicle artwork", error);
        }
    }

    private String channelFromUri(Uri uri) throws FileNotFoundException {
        // Only URIs of the form channel/<id> under this authority are accepted, and the second
        // segment becomes the channel id.
        if (
            !AUTHORITY.equals(uri.getAuthority()) ||
            uri.getPathSegments().size() != 2 ||
            !"channel".equals(uri.getPathSegments().get(0))
        ) {
            throw new FileNotFoundException("vehicle_artwork_invalid_uri");
        }
        return uri.getPathSegments().get(1);
    }

    private File cacheFile(String channelId, String url) throws FileNotFoundException {
        Context context = requireProviderContext();
        File directory = new File(context.getCacheDir(), "vehicle-artwork");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new FileNotFoundException("vehicle_artwork_cache_unavailable");
        }
        // The name is the 64-character SHA-256 hex of the channel id and URL joined by a newline,
        // plus .img, so changing a channel's URL starts a new cache entry.
        return new File(directory, sha256Hex(channelId + "\n" + url) + ".img");
    }

    private Context requireProviderContext() throws FileNotFoundException {
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("vehicle_artwork_context_missing");
        return context;
    }

    private void downloadTo(String url, File destination) throws IOException {
        File temp = new File(destination.getParentFile(), destination.getName() + ".tmp");
        HttpURLConnection connection = null;
        try {
            URL source = new URL(url);
            // Only https URLs are fetched, and this check runs before any connection is opened.
            if (!"https".equalsIgnoreCase(source.getProtocol())) {
                throw new IllegalArgumentException("unsupported_artwork_protocol");
            }
            connection = (HttpURLConnection) source.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("HTTP " + status);
            }
            // Redirects are followed, so the final URL is checked again once the response has
            // arrived.
            if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
                throw new IllegalStateException("insecure_artwork_redirect");
            }
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                throw new IllegalStateException("invalid_artwork_content_type");
            }
            // A declared length over the limit is rejected before reading, while an unknown length
            // (-1) passes and relies on copyLimited.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_BYTES) throw new IllegalStateException("vehicle_artwork_too_large");
            try (
                InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(temp)
            ) {
                copyLimited(input, output, MAX_BYTES);
            }
            // An existing entry is replaced by deleting it and then renaming the fully written
            // temp file.
            if (destination.isFile() && !destination.delete()) {
                throw new IllegalStateException("vehicle_artwork_cache_replace_failed");
            }
            if (!temp.renameTo(destination)) {
                throw new IllegalStateException("vehicle_artwork_cache_commit_failed");
            }
            // Trimming runs only after a successful commit, and the new file has the newest
            // timestamp, so it is removed last.
            trimCache(destination.getParentFile());
        } catch (Exception error) {
            // On any failure the partial temp file is removed, and the error propagates only when
            // no earlier cached copy exists.
            temp.delete();
            if (!destination.isFile()) {
                FileNotFoundException wrapped = new FileNotFoundException("vehicle_artwork_download_failed");
                wrapped.initCause(error);
                throw wrapped;
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static void copyLimited(InputStream input, FileOutputStream output, long maxBytes) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) >= 0) {
            total += count;
            // Each chunk is counted before it is written: with a 5,242,880-byte limit and 16 KiB
            // reads, 320 full reads reach exactly the limit and pass, and one more byte throws.
            if (total > maxBytes) throw new IllegalStateException("vehicle_artwork_too_large");
            output.write(buffer, 0, count);
        }
    }

    private static void trimCache(File directory) {
        if (directory == null) return;
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".img"));
        if (files == null) return;
        Arrays.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
        long total = 0;
        for (File file : files) total += Math.max(0, file.length());
        for (File file : files) {
            // Oldest files go first: entries of 20, 10 and 8 MiB total 38 MiB, and deleting the 20
            // MiB one leaves 18 MiB, which stops the loop.
            if (total <= MAX_CACHE_BYTES) break;
            long size = Math.max(0, file.length());
            // The total drops only when a delete succeeds, so an undeletable file keeps counting
            // and the loop moves on to newer ones.
            if (file.delete()) total -= size;
        }
    }

    private static String sha256Hex(String value) throws FileNotFoundException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(hash.length * 2);
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
            for (byte item : hash) result.append(String.format("%02x", item));
            return result.toString();
        } catch (Exception error) {
            FileNotFoundException wrapped = new FileNotFoundException("vehicle_artwork_cache_key_failed");
            wrapped.initCause(error);
            throw wrapped;
        }
    }
}
