/*
 * Publishes the user's installed apps as a read-only documents tree: one root whose single folder
 * lists each non-system package as an APK document. A document id is either the root folder's
 * fixed id or "app:" plus a package name, and getPackageForDocId strips the prefix off again for
 * PackageManager lookups. Every app row offers only copy, and openDocument always opens the APK
 * read only, so apps can be copied out here but not changed.
 */
package dev.seltadex.apps.anexplorer.provider;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The apps the user installed (not those of the system) as documents of one root, "apps" (document
 * "apps_root"). An app is the document "app:packageName", read as its APK, so that it can be copied
 * into AppBackup.
 */
public class AppsProvider extends DocumentsProvider {
    public static final String AUTHORITY = RootInfo.APPS_AUTHORITY;
    public static final String ROOT_ID_APPS = "apps";
    public static final String DOC_ID_APPS_ROOT = "apps_root";
    private static final String APP_PREFIX = "app:";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Used when the caller passes no projection; with a caller's projection, RowBuilder.add by
     * column name drops any column the projection lacks.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID};

    @Override
    public boolean onCreate() {
        return true;
    }

    /** "app:com.example" gives "com.example". */
    public static String getPackageForDocId(String docId) {
        // With no colon, indexOf returns -1, so the whole id is kept: "com.example" also gives
        // "com.example".
        return docId.substring(docId.indexOf(':') + 1);
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, ROOT_ID_APPS);
        // No create flag is set, so this root offers no new documents.
        row.add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY);
        row.add(Root.COLUMN_TITLE, getContext().getString(R.string.left_menu_apps));
        row.add(Root.COLUMN_DOCUMENT_ID, DOC_ID_APPS_ROOT);
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        // Reuses the external-storage provider's default columns, including the path column.
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : ExternalStorageProvider.DEFAULT_DOCUMENT_PROJECTION);
        if (DOC_ID_APPS_ROOT.equals(documentId)) {
            // The root folder row sets no flags or size; DocumentInfo reads them as 0 and -1.
            final MatrixCursor.RowBuilder row = result.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, documentId);
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_DISPLAY_NAME, getContext().getString(R.string.left_menu_apps));
        } else {
            includeApp(result, getPackageInfo(documentId));
        }
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        // Only the root folder has children; passing an app id here fails.
        if (!DOC_ID_APPS_ROOT.equals(parentDocumentId)) {
            throw new FileNotFoundException("Not a directory: " + parentDocumentId);
        }
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : ExternalStorageProvider.DEFAULT_DOCUMENT_PROJECTION);
        for (PackageInfo packageInfo : getContext().getPackageManager().getInstalledPackages(0)) {
            // Packages without applicationInfo are skipped, so includeApp never dereferences a
            // null; any package flagged FLAG_SYSTEM is left out.
            if (packageInfo.applicationInfo != null && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                includeApp(result, packageInfo);
            }
        }
        // Registers the child-list Uri, so a loader holding this cursor reloads when a change is
        // notified for that Uri.
        result.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentDocumentId));
        return result;
    }

    private PackageInfo getPackageInfo(String documentId) throws FileNotFoundException {
        try {
            return getContext().getPackageManager().getPackageInfo(getPackageForDocId(documentId), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled or unknown package surfaces as a missing document.
            throw new FileNotFoundException("No app for " + documentId);
        }
    }

    private void includeApp(MatrixCursor result, PackageInfo packageInfo) {
        final ApplicationInfo appInfo = packageInfo.applicationInfo;
        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, APP_PREFIX + packageInfo.packageName);
        row.add(Document.COLUMN_MIME_TYPE, APK_MIME_TYPE);
        row.add(Document.COLUMN_DISPLAY_NAME, appInfo.loadLabel(getContext().getPackageManager()).toString());
        row.add(Document.COLUMN_LAST_MODIFIED, packageInfo.lastUpdateTime);
        // Copy is the only capability flag, so isWriteSupported, isDeleteSupported and the other
        // tests read false for an app.
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_COPY);
        // File.length() returns 0 for a file that does not exist, so a vanished APK also reports
        // size 0.
        row.add(Document.COLUMN_SIZE, appInfo.sourceDir != null ? new File(appInfo.sourceDir).length() : 0);
        row.add(DocumentInfo.COLUMN_PATH, appInfo.sourceDir);
    }

    /** The app's APK, read only. */
    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // The mode argument is ignored; even a write request gets a read-only descriptor.
        return ParcelFileDescriptor.open(new File(getPackageInfo(documentId).applicationInfo.sourceDir),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
