/*
 * Stand-in for Android's document picker and the storage provider behind it, neither of which is
 * here. Documents serves the machine's own files as a storage provider does, under the URIs of
 * DocumentsContract (a document's id is its absolute path): the children of a tree document, one
 * document's name and type, and a document's bytes, read from the real files. pick() answers an
 * activity's pending picker request as the system does: a tree URI for a folder, a document URI
 * for a file, with RESULT_OK.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public final class Documents extends ContentProvider {
    public static final String AUTHORITY = "standin.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    /** The picker: hands path to the activity's last picker request. */
    public static void pick(Activity activity, File path) {
        Robolectric.buildContentProvider(Documents.class).create(AUTHORITY);
        ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        String id = path.getAbsolutePath();
        Uri picked = path.isDirectory() ? DocumentsContract.buildTreeDocumentUri(AUTHORITY, id)
                : DocumentsContract.buildDocumentUri(AUTHORITY, id);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(picked));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A tree's .../document/<id>/children lists that folder; any other URI names one document. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
            String order) {
        MatrixCursor rows = new MatrixCursor(projection != null ? projection : COLUMNS);
        File file = new File(DocumentsContract.getDocumentId(uri));
        if (!uri.getLastPathSegment().equals("children")) {
            return file.exists() ? row(rows, file) : null;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            row(rows, child);
        }
        return rows;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static MatrixCursor row(MatrixCursor rows, File file) {
        rows.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                        : file.getName().endsWith(".zip") ? "application/zip"
                        : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length());
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
