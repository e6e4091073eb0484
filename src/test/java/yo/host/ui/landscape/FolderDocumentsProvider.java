/*
 * Serves a folder on disk as a document tree for the code under test. serve records the folder in
 * a static field, registers the provider with Robolectric under AUTHORITY and returns the tree URI
 * for the id "root". Ids map to files by dropping their first four characters, so "root/a/b"
 * becomes "/a/b" under the folder. query answers single-document and children lookups, call
 * creates folders and files, and file contents are read through input stream suppliers that serve
 * registers on the shadow resolver for the files present at that moment.
 */
package yo.host.ui.landscape;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The document tree of a folder, as the system's storage provider serves the folder the user picks
 * with ACTION_OPEN_DOCUMENT_TREE: documents and their children, new folders, file contents. Document
 * ids are "root" and "root/sub/path". (A plain provider: Robolectric's resolver calls the query form
 * that DocumentsProvider leaves unsupported.)
 */
public class FolderDocumentsProvider extends ContentProvider {
    /**
     * Every tree and document URI built here carries this authority, so lookups through the
     * resolver reach this provider.
     */
    static final String AUTHORITY = "yo.app.test.documents";
    /**
     * Default column set, used when a query passes no projection.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    /**
     * Shared by every lookup; serve must set it before any query or call.
     */
    static File folder;

    /** Serves [dir]; returns the tree URI the system's folder picker hands back. */
    static Uri serve(File dir) {
        // Set first, because the provider's creation and the content walk below both resolve ids
        // through it.
        folder = dir;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // Creating the provider with this info registers it under AUTHORITY with the resolver,
        // exported and able to grant URI permissions.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
        // Walks the whole tree now, so only files existing at this moment get a readable stream.
        serveContents(tree, "root");
        return tree;
    }

    /**
     * The files' contents, as ContentResolver.openInputStream reads them (a descriptor handed out by
     * a provider fails to close under Robolectric on JDK 17).
     */
    private static void serveContents(Uri tree, String id) {
        // list() gives null for a plain file, which ends the recursion there; every entry gets a
        // stream supplier under its document URI within the tree, then its own children are
        // walked.
        String[] names = file(id).list();
        for (int i = 0; names != null && i < names.length; i++) {
            File file = file(id + "/" + names[i]);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                    DocumentsContract.buildDocumentUriUsingTree(tree, id + "/" + names[i]), () -> {
                        try {
                            // A fresh stream is opened on each call of the supplier; the checked
                            // exception is wrapped because the supplier cannot throw it.
                            return new FileInputStream(file);
                        } catch (FileNotFoundException e) {
                            throw new IllegalStateException(e);
                        }
                    });
            serveContents(tree, id + "/" + names[i]);
        }
    }

    private static File file(String id) {
        // Drops the four characters of "root", so "root/sub/x" becomes "/sub/x" under the folder.
        return new File(folder, id.substring(4));
    }

    private static void addRow(MatrixCursor cursor, String id) {
        File file = file(id);
        // Folders get the directory MIME type and may take new children; files get a generic
        // binary type and are writable. MatrixCursor fills only columns that are in its
        // projection, so a narrower caller projection still works.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document's row, or its children's rows for a ".../children" URI. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An id whose file does not exist yields this cursor with no rows.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String id = DocumentsContract.getDocumentId(uri);
        // A children URI ends in "children" and lists the folder's entries; any other URI leaves
        // names null and gets the document's own row below.
        String[] names = uri.getLastPathSegment().equals("children") ? file(id).list() : null;
        for (int i = 0; names != null && i < names.length; i++) {
            addRow(cursor, id + "/" + names[i]);
        }
        if (names == null && file(id).exists()) addRow(cursor, id);
        return cursor;
    }

    /** DocumentsContract.createDocument: a new folder or empty file. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The method name is not checked: every call is taken as a document creation whose parent
        // is the URI in the extras.
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
        try {
            // A directory MIME type makes a folder, any other type an empty file; both report
            // false when the name already exists, and then null is returned.
            boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file(id).mkdirs() : file(id).createNewFile();
            if (!made) return null;
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        // The new document's URI is built on the parent's tree, with the parent's id plus "/" plus
        // the display name.
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
        return out;
    }

    /**
     * None of the remaining operations are supported: they return null or zero rows.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
