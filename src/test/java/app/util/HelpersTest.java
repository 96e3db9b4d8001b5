/*
 * Unit tests for small helpers: the PersistentUriStore preference wrapper, the timestamp used in
 * file names, the Android version checks, and FileUtils' reading, copying, media-index removal,
 * size formatting and tree-URI path mapping. Each test is independent. The media-index test
 * installs MediaIndex, a minimal content provider registered under the MediaStore authority that
 * records the path it was asked to delete.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsRoundTripWithDefaultsForAbsentKeys() {
        // Every key is absent at first, so each getter must return the default passed in and the
        // set getter an empty set.
        assertFalse(PersistentUriStore.contains(context, "k.int"));
        assertEquals(7, PersistentUriStore.getInt(context, "k.int", 7));
        assertTrue(PersistentUriStore.getBoolean(context, "k.bool", true));
        assertFalse(PersistentUriStore.isEnabled(context, "k.bool"));
        assertEquals("d", PersistentUriStore.getString(context, "k.string", "d"));
        assertTrue(PersistentUriStore.getStringSet(context, "k.set").isEmpty());

        PersistentUriStore.putInt(context, "k.int", 2222, true);
        PersistentUriStore.putBoolean(context, "k.bool", true);
        PersistentUriStore.putString(context, "k.string", "v");
        PersistentUriStore.putStrings(context, "k.set", new HashSet<>(Collections.singleton("home")), false);
        // putUri stores the URI's string form, which getString reads back; passing null to putUri
        // removes the key.
        PersistentUriStore.putUri(context, "k.uri", Uri.parse("content://tree/1"));
        assertEquals(2222, PersistentUriStore.getInt(context, "k.int", 7));
        assertTrue(PersistentUriStore.isEnabled(context, "k.bool"));
        assertEquals("v", PersistentUriStore.getString(context, "k.string", "d"));
        assertEquals(Collections.singleton("home"), PersistentUriStore.getStrings(context, "k.set"));
        assertEquals("content://tree/1", PersistentUriStore.getString(context, "k.uri", null));

        // The returned set is a copy: changing it changes nothing stored.
        Set<String> set = PersistentUriStore.getStringSet(context, "k.set");
        set.add("other");
        assertEquals(1, PersistentUriStore.getStringSet(context, "k.set").size());

        PersistentUriStore.remove(context, "k.int");
        PersistentUriStore.putUri(context, "k.uri", null);
        assertFalse(PersistentUriStore.contains(context, "k.int"));
        assertFalse(PersistentUriStore.contains(context, "k.uri"));
    }

    /**
     * The app.storage classes are instrumented so that AppUtils reads the clock set here through
     * SystemClock.
     */
    @Test
    @Config(instrumentedPackages = "app.storage")
    public void fileNamesTellTheEveningFromTheMorning() {
        // The time of day is 21:05:09, and the name must contain 210509, a 24-hour hour, so an
        // evening name never reads like a morning one.
        Calendar evening = Calendar.getInstance();
        evening.set(2026, Calendar.DECEMBER, 16, 21, 5, 9);
        SystemClock.setCurrentTimeMillis(evening.getTimeInMillis());
        assertEquals("20261216_210509", app.storage.AppUtils.timestampForFileName());
    }

    @Test
    @Config(sdk = 35)
    public void androidVersionBounds() {
        // Under SDK 35, isAtLeast and isAtMost include the given level and isBelow excludes it.
        assertTrue(AndroidVersion.isAtLeast(35));
        assertFalse(AndroidVersion.isAtLeast(36));
        assertTrue(AndroidVersion.isAtMost(35));
        assertFalse(AndroidVersion.isAtMost(34));
        assertTrue(AndroidVersion.isBelow(36));
        assertFalse(AndroidVersion.isBelow(35));
    }

    @Test
    public void filesAreReadCopiedAndDroppedFromTheMediaIndex() throws Exception {
        byte[] data = "0123456789".getBytes(StandardCharsets.UTF_8);
        File file = File.createTempFile("copy", ".txt");
        // copyToFile reports success with true.
        assertTrue(FileUtils.copyToFile(new ByteArrayInputStream(data), file));
        byte[] buffer = new byte[4];
        try (InputStream is = new FileInputStream(file)) {
            // read fills at most the buffer's length and returns the count read: 4 of the 10 bytes
            // into a 4-byte buffer, and all 10 into a 64-byte one.
            assertEquals(4, FileUtils.read(is, buffer));
        }
        assertArrayEquals("0123".getBytes(StandardCharsets.UTF_8), buffer);
        byte[] large = new byte[64];
        try (InputStream is = new FileInputStream(file)) {
            assertEquals(10, FileUtils.read(is, large));
        }
        // The target's parent path runs through a regular file, so the copy cannot create it and
        // returns false instead of throwing.
        assertFalse(FileUtils.copyToFile(new ByteArrayInputStream(data), new File(file, "not-a-dir/x")));

        // With MediaIndex registered as the media provider, delete must report success, pass it
        // the file's absolute path as the first selection argument, and leave the file on disk.
        MediaIndex index = Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        assertTrue(FileUtils.delete(context, file));
        assertEquals(file.getAbsolutePath(), index.deleted);
        assertTrue("the file itself stays", file.exists());

        // Sizes below 1024 stay in bytes without a decimal. Larger ones are divided by 1024 per
        // unit step and shown with one decimal, so 1536 becomes 1.5 KB and 2 × 1024³ becomes 2.0
        // GB.
        assertEquals("512 B", FileUtils.formatSize(512));
        assertEquals("1.5 KB", FileUtils.formatSize(1536));
        assertEquals("2.0 GB", FileUtils.formatSize(2L * 1024 * 1024 * 1024));
        // An external-storage tree URI maps to the volume's directory under /storage plus the
        // folder; a URI from any other authority gives null.
        assertEquals("/storage/1234-ABCD/Music", FileUtils.getPathFromUri(context,
                Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3AMusic")));
        assertNull(FileUtils.getPathFromUri(context, Uri.parse("content://other/tree/x")));
        // The temp file is removed by hand because FileUtils.delete left it in place.
        Files.delete(file.toPath());
    }

    /**
     * The device's media index, as far as a delete by path goes.
     */
    public static class MediaIndex extends ContentProvider {
        /**
         * The first selection argument of the most recent delete call.
         */
        String deleted;

        @Override
        public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
            // Reports one row removed whatever the selection.
            deleted = selectionArgs[0];
            return 1;
        }

        /**
         * The remaining overrides only satisfy ContentProvider; the test calls nothing but delete.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(@NonNull Uri uri) {
            return null;
        }

        @Override
        public Uri insert(@NonNull Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
