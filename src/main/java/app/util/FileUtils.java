/*
 * Static helpers for storage and files. They remove media-index rows, turn storage volumes and
 * picked tree URIs into plain paths, copy streams to files and format byte counts. They also read
 * the locale and the process name, with fallbacks for older releases. Each method stands alone,
 * though getCurrentProcessName reuses read and copyToFile reuses closeQuietly.
 */
package app.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import util.DeviceUtils;

/**
 * File, storage and media-index helpers.
 */
public final class FileUtils {

    /**
     * The extra of a tree-picker intent that names the folder it opens at.
     */
    public static final String EXTRA_URI = "android.provider.extra.INITIAL_URI";

    private FileUtils() {
    }

    /**
     * Drops the media index entries of a path that was removed or moved, so that galleries and
     * players stop showing it. The file itself is not touched.
     */
    public static boolean delete(Context context, File file) {
        // Matches rows in the external files collection on the DATA column by absolute path; the
        // result is true only if at least one row was deleted.
        return context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}) > 0;
    }

    public static boolean isCompactScreen(Context context) {
        // Uses the smallest width, so the answer does not change with rotation; a smallest width
        // under 600dp counts as compact.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * Android TV ships a documents UI that cannot pick folders.
     */
    public static boolean isUnsupportedDocumentProvider(Context context) {
        return DeviceUtils.isAndroidTv(context);
    }

    public static String volumePath(String volumeId) {
        // The primary volume maps to the external storage directory. Any other id is taken to be
        // mounted under /storage, with the id as its folder name.
        if ("primary".equals(volumeId)) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        return "/storage/" + volumeId;
    }

    public static String getVolumePath(StorageManager manager, Context context, StorageVolume volume) {
        // From Android 11 the volume exposes its directory. That directory can be null, and the
        // caller then gets null.
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.R)) {
            File directory = volume.getDirectory();
            return directory == null ? null : directory.getPath();
        }
        try {
            // Older releases are reached through a getPath method looked up by reflection; any
            // failure of the lookup or the call gives null.
            return (String) volume.getClass().getMethod("getPath").invoke(volume);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the buffer from the stream until it is full or the stream ends; returns the count read.
     */
    public static int read(InputStream is, byte[] buffer) throws IOException {
        int total = 0;
        int n;
        // Loops because one read may return fewer bytes than asked for. A return of 0 or -1 stops
        // the loop, so a short count means the stream ended. For example, a 256-byte buffer on a
        // 100-byte stream returns 100.
        while (total < buffer.length && (n = is.read(buffer, total, buffer.length - total)) > 0) {
            total += n;
        }
        return total;
    }

    /**
     * Copies the whole stream into the file, creating or truncating it. Any I/O error gives false
     * and can leave a partial file behind.
     */
    public static boolean copyToFile(InputStream is, File destination) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Only the output is closed; the input stays the caller's to close.
            closeQuietly(os);
        }
    }

    /**
     * A close that tolerates null and swallows IOException, for finally blocks where a close
     * failure should not hide the result.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // ignored
            }
        }
    }

    /**
     * The plain path of a folder picked through the external storage provider, or null for any
     * other provider.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Only ids from this authority are parsed; a URI from any other provider, or a null one,
        // gives null.
        if (uri == null || !"com.android.externalstorage.documents".equals(uri.getAuthority())) {
            return null;
        }
        // A bare tree URI carries only the tree's id, while a document inside a tree carries its
        // own id, which is the one used in that case.
        String documentId = DocumentsContract.isTreeUri(uri) && !DocumentsContract.isDocumentUri(context, uri)
                ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        // The id is read as volume:relative. For example, primary:Download/Music gives volume
        // primary and relative Download/Music; with no colon, the whole id is the volume.
        int colon = documentId.indexOf(':');
        String volume = colon < 0 ? documentId : documentId.substring(0, colon);
        String relative = colon < 0 ? "" : documentId.substring(colon + 1);
        String root = volumePath(volume);
        // An empty relative part, as in primary:, yields the volume root with no trailing slash.
        return relative.isEmpty() ? root : root + "/" + relative;
    }

    public static String formatSize(long bytes) {
        // Below 1024 the raw count is shown with no decimal.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String units = "KMGTPE";
        // The unit index is the floor of log base 1024. For example, 1536 bytes gives 1 and prints
        // as 1.5 KB, since charAt(unit - 1) maps 1 to K, 2 to M and so on.
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        // Locale.US keeps a dot as the decimal separator whatever the device language.
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), units.charAt(unit - 1));
    }

    public static Locale getLocale(Configuration configuration) {
        // From Android 7 the configuration holds a locale list, and its first entry is taken.
        // Earlier releases have only the single locale field.
        return AndroidVersion.isAtLeast(Build.VERSION_CODES.N) ? configuration.getLocales().get(0) : configuration.locale;
    }

    public static String getCurrentProcessName() {
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.P)) {
            // Android 9 adds a direct getter; older releases read the process's own command line
            // instead.
            return Application.getProcessName();
        }
        try (InputStream is = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int n = read(is, buffer);
            int end = 0;
            // The command line is NUL-separated, so the name ends at the first zero byte or at the
            // number of bytes read, at most 256.
            while (end < n && buffer[end] != 0) {
                end++;
            }
            // Decoded with the platform default charset.
            return new String(buffer, 0, end);
        } catch (IOException e) {
            return null;
        }
    }
}
