/*
 * getTile asks the subclass for a URL and looks for a cache file named by the URL's SHA-1. It goes
 * to the network only when that file is missing or too old. A good download overwrites the file,
 * and a failed one falls back to the old bytes. Every provider shares one HTTP client, and
 * per-instance state is fixed in the constructor. Writes go through temporary files named by
 * thread id, so concurrent getTile calls for the same tile do not interfere.
 */
package jp.co.renrirex.playground.map.tileprovider;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Tile provider for tiles served at a URL per tile: subclasses give the URL in getTileUrl, and
 * this class downloads the image and keeps its bytes on disk under the app's cache directory
 * (cache/tile_cache), so a tile seen once is served from the cache until it is older than
 * CACHE_MAX_AGE_MILLIS. No URL, or a failed download, gives NO_TILE.
 */
public abstract class CachingUrlTileProvider implements TileProvider {
    private static final String TAG = "CachingUrlTileProvider";

    private static final String CACHE_DIR_NAME = "tile_cache";
    /** Cached tiles are fetched again after a week. */
    private static final long CACHE_MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /** One client for all providers; it follows redirects, also from http to https. */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private final int mTileWidth;
    private final int mTileHeight;
    private final File mCacheDir;
    private final String mUserAgent;

    /**
     * @param context    any context of the app; its cache directory holds the tiles
     * @param tileWidth  width of the served tiles in pixels
     * @param tileHeight height of the served tiles in pixels
     */
    public CachingUrlTileProvider(Context context, int tileWidth, int tileHeight) {
        mTileWidth = tileWidth;
        mTileHeight = tileHeight;
        // getCacheDir is space the system may clear when storage runs low, so any tile can
        // disappear. writeCache creates this subdirectory on first use.
        mCacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        // Tile servers such as OpenStreetMap's ask for an identifying user agent.
        mUserAgent = context.getPackageName() + " (Android)";
    }

    /**
     * The URL of the tile at x, y and zoom, or null when there is no tile there.
     */
    public abstract String getTileUrl(int x, int y, int zoom);

    @Override
    public Tile getTile(int x, int y, int zoom) {
        String url = getTileUrl(x, y, zoom);
        if (url == null) {
            return NO_TILE;
        }
        // The name depends only on the URL, so any two requests with the same URL share one file.
        File cacheFile = new File(mCacheDir, cacheKey(url));
        byte[] data = readCache(cacheFile);
        if (data == null) {
            // Reached when the file is absent or older than the maximum age.
            data = download(url);
            if (data == null) {
                // Stale bytes are better than none when the server cannot be reached.
                data = readFile(cacheFile);
                // Only when there is neither a download nor any readable file, even a stale one,
                // does the map get NO_TILE.
                if (data == null) {
                    return NO_TILE;
                }
            } else {
                // Writing resets lastModified, which readCache ages against, so a re-downloaded
                // tile counts as fresh for another full week.
                writeCache(cacheFile, data);
            }
        }
        return new Tile(mTileWidth, mTileHeight, data);
    }

    /** The cached bytes if present and fresh, else null. */
    private byte[] readCache(File file) {
        if (!file.isFile()) {
            return null;
        }
        // Age is measured from the file's modification time. A file written 8 days ago gives
        // 691,200,000 ms, which is more than 604,800,000, so it is treated as missing. If the
        // clock moves backwards the difference goes negative and the file stays fresh.
        if (System.currentTimeMillis() - file.lastModified() > CACHE_MAX_AGE_MILLIS) {
            return null;
        }
        return readFile(file);
    }

    private static byte[] readFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        // Any read error gives null, which callers treat the same as no file.
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes through a temporary file, so other threads never read half a tile. */
    private void writeCache(File file, byte[] data) {
        // mkdirs also returns false when another thread has just created the directory, so
        // isDirectory is checked again before giving up. Without the directory the tile is served
        // but not stored.
        if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs() && !mCacheDir.isDirectory()) {
            return;
        }
        // The thread id keeps two threads writing the same tile from sharing one temp file.
        File temp = new File(mCacheDir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        } catch (IOException e) {
            Log.w(TAG, "cache write failed: " + e.getMessage());
            temp.delete();
            return;
        }
        // The rename puts the finished file in place in one step. If it fails, the temp file is
        // removed and the tile simply goes uncached this time.
        if (!temp.renameTo(file)) {
            temp.delete();
        }
    }

    /** The tile's image bytes, or null when the server gives none. */
    private byte[] download(String url) {
        Request request;
        try {
            // OkHttp's url() throws IllegalArgumentException for a string it cannot parse as an
            // http or https URL.
            request = new Request.Builder().url(url).header("User-Agent", mUserAgent).build();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "bad tile url: " + url);
            return null;
        }
        // execute blocks the calling thread for up to the connect and read timeouts.
        // Try-with-resources closes the response, which releases the connection.
        try (Response response = HTTP_CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return null;
            }
            byte[] data = body.bytes();
            // An empty body counts as a failure, so it is neither cached nor turned into a Tile.
            return data.length > 0 ? data : null;
        } catch (IOException e) {
            Log.w(TAG, "tile download failed: " + url + ": " + e.getMessage());
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at end of stream, so the whole file is collected whatever its size.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A file name for the URL: its SHA-1 in hex. */
    private static String cacheKey(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, so SHA-1's 20 bytes give a
                // 40-character file name.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Used only if SHA-1 is unavailable: the URL's hashCode in hex, an underscore, then
            // its length, such as a 42-character URL ending in _42.
            return Integer.toHexString(url.hashCode()) + "_" + url.length();
        }
    }
}
