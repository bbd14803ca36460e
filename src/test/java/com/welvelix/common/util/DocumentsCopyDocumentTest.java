package com.welvelix.common.util;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import dev.seltadex.apps.anexplorer.model.RootInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DocumentsCopyDocumentTest {
    private static final String SOURCE_AUTHORITY = "test.apps.documents";

    /** Another app's provider: one document "app1", an APK named "Calculator.apk". */
    public static class SourceProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            final MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE});
            cursor.addRow(new Object[]{"app1", "Calculator.apk", "application/vnd.android.package-archive"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            final File apk = new File(getContext().getCacheDir(), "calculator.apk");
            try (FileOutputStream out = new FileOutputStream(apk)) {
                out.write("APK".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
        }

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

    @Test
    public void copyDocumentIntoAppBackupAcrossAndWithinProviders() throws Exception {
        Robolectric.setupContentProvider(SourceProvider.class, SOURCE_AUTHORITY);
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final File appBackup = new File(Environment.getExternalStorageDirectory(), "AppBackup");
        final Uri appBackupUri = DebugUtils.buildDocumentUri(RootInfo.EXTERNAL_STORAGE_AUTHORITY, "AppBackup");

        // From another provider: streamed into a new document of the external-storage provider.
        final Uri copied = DebugUtils.copyDocument(resolver,
                DebugUtils.buildDocumentUri(SOURCE_AUTHORITY, "app1"), appBackupUri);
        assertEquals(DebugUtils.buildDocumentUri(RootInfo.EXTERNAL_STORAGE_AUTHORITY, "primary:AppBackup/Calculator.apk"), copied);
        assertEquals("APK", new String(Files.readAllBytes(new File(appBackup, "Calculator.apk").toPath()), StandardCharsets.UTF_8));

        // Within the provider: copied by the provider, a taken name gets a free one.
        final File note = new File(Environment.getExternalStorageDirectory(), "Calculator.apk");
        Files.write(note.toPath(), "v2".getBytes(StandardCharsets.UTF_8));
        final Uri second = DebugUtils.copyDocument(resolver,
                DebugUtils.buildDocumentUri(RootInfo.EXTERNAL_STORAGE_AUTHORITY, "primary:Calculator.apk"), appBackupUri);
        assertEquals("primary:AppBackup/Calculator (1).apk", DebugUtils.getDocumentId(second));
        assertEquals("v2", new String(Files.readAllBytes(new File(appBackup, "Calculator (1).apk").toPath()), StandardCharsets.UTF_8));

        // A source that is gone fails with an exception, which the callers count as a failure.
        try {
            DebugUtils.copyDocument(resolver,
                    DebugUtils.buildDocumentUri(RootInfo.EXTERNAL_STORAGE_AUTHORITY, "primary:Gone.apk"), appBackupUri);
            fail();
        } catch (Exception expected) {
        }
        assertEquals(2, appBackup.list().length);
    }
}
