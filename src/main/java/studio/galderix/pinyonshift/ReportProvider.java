/*
 * Serves the one problem report zip from the app's cache "reports" folder to other apps,
 * read-only. Every URI goes through file(), which accepts a single fixed path. query returns the
 * display name and size that share targets ask for, and insert, update and delete always throw.
 */
package studio.galderix.pinyonshift;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ReportProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // Any other path, including one with extra segments, throws before a File is built.
        if (!"/fh4droid-report.zip".equals(uri.getPath())) throw new FileNotFoundException();
        return new File(getContext().getCacheDir(), "reports/fh4droid-report.zip");
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/zip"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
        try {
            var file = file(uri);
            var cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The size is read at query time. File.length gives 0 if the report has not been
            // written yet.
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            // For an unknown URI, query returns a null cursor instead of throwing.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
