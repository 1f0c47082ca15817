package studio.galderix.pinyonshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportProviderTest {
    @Test
    public void providerServesOnlyTheReportAndOnlyForReading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The provider serves files from cache/reports.
        Ui.write(new File(context.getCacheDir(), "reports/fh4droid-report.zip"), new byte[]{1, 2, 3});
        ContentResolver resolver = context.getContentResolver();
        Uri report = Uri.parse("content://studio.galderix.pinyonshift.reports/fh4droid-report.zip");
        // This ".." path would resolve to the same report, yet query returns null and opening
        // throws.
        Uri other = Uri.parse("content://studio.galderix.pinyonshift.reports/../reports/fh4droid-report.zip");
        try (InputStream input = resolver.openInputStream(report)) { assertArrayEquals(new byte[]{1, 2, 3}, input.readAllBytes()); }
        try (Cursor cursor = resolver.query(report, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("fh4droid-report.zip", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the file length, 3 bytes here.
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertNull(resolver.query(other, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(other, "r"));
        // Write access is refused even for the real report.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(report, "w"));
    }
}
