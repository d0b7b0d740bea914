/*
 * Installs UpdateProvider under its authority and checks that it serves the APK cached as
 * latest.apk. The file can be read, and its name, size and type are reported, while writes and any
 * changes are refused.
 */
package ru.galneren.egraf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    @Test public void servesTheCachedApkReadOnly() throws Exception {
        // The provider is registered with the authority its content URIs use.
        UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class,
                "ru.galneren.egraf.update");
        try (FileOutputStream output = new FileOutputStream(
                new File(provider.getContext().getCacheDir(), "latest.apk"))) {
            output.write(new byte[]{1, 2, 3});
        }
        ContentResolver resolver = provider.getContext().getContentResolver();
        Uri uri = UpdateProvider.contentUri;
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        // Only the provider's own URI has a type; another file name under the same authority gives
        // null.
        assertNull(provider.getType(Uri.parse("content://ru.galneren.egraf.update/other.apk")));
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, input.readAllBytes());
        }
        // Every write mode fails as if the file were absent.
        for (String mode : new String[]{"w", "rw", "wt"})
            assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, mode));
        // The query reports the file's name and its current size, 3 bytes here.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("latest.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Insert, update and delete all throw instead of changing anything.
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(uri, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(uri, null, null));
    }
}
