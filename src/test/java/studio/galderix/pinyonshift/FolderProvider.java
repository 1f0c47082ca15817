/*
 * Serves a real directory through the Storage Access Framework for tests. Document ids are paths
 * relative to root: queries turn each path into a row with its name and MIME type, and opening a
 * document returns a read-only descriptor on the matching file.
 */
package studio.galderix.pinyonshift;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

/** A folder on disk as the system folder picker hands one out: a document tree whose ids are paths. */
public class FolderProvider extends DocumentsProvider {
    /**
     * Each test sets this before the provider is queried; every document id is resolved against
     * it.
     */
    static File root;

    @Override public boolean onCreate() { return true; }
    /**
     * No roots are listed, since tests give the provider a tree URI directly.
     */
    @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(projection); }
    /**
     * The child check is a path prefix test: "game/a" is a child of "game", and the added slash
     * keeps "gamex" out.
     */
    @Override public boolean isChildDocument(String parent, String child) { return child.startsWith(parent + "/"); }

    @Override public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection);
        row(cursor, id);
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String name : new File(root, parent).list()) row(cursor, parent + "/" + name);
        return cursor;
    }

    /**
     * The requested mode is ignored, so every document opens read-only.
     */
    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(root, id), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static void row(MatrixCursor cursor, String id) {
        File file = new File(root, id);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }
}
