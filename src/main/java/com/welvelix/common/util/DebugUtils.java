/*
 * Static helpers: a process-wide locale override applied to contexts and resources, close and
 * flush calls that tolerate null, a stream copy, and Storage Access Framework document calls. The
 * document helpers build on DocumentsContract and on ExternalStorageProvider's call methods for
 * zipping, and report failure as false or as an IOException, removing a half-made copy first.
 */
package com.welvelix.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import dev.seltadex.apps.anexplorer.misc.EZFileUtils;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.provider.ExternalStorageProvider;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * The app's locale, stream and document helpers.
 */
public class DebugUtils {
    /**
     * Null means follow the system locale; every locale helper here then does nothing or falls
     * back.
     */
    public static Locale gLocale = null;

    public static Locale getLocale() {
        return gLocale != null ? gLocale : Locale.getDefault();
    }

    public static Context attachBaseContext(Context context) {
        if (gLocale == null) {
            return context;
        }
        // Copies the configuration so the incoming context's resources stay unchanged; the
        // returned context must be used in place of the old one.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(gLocale);
        return context.createConfigurationContext(configuration);
    }

    public static void applyLocale(Context context) {
        if (gLocale == null) {
            return;
        }
        Resources resources = context.getResources();
        // Unlike attachBaseContext, this changes the resources' live configuration in place.
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(gLocale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Any Exception from close is swallowed; Errors still propagate.
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static void flushQuietly(Flushable flushable) {
        if (flushable == null) {
            return;
        }
        try {
            flushable.flush();
        } catch (Exception ignored) {
        }
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        // Reads 8 KB at a time until the end of the stream and returns the byte count; neither
        // stream is closed. For example, 20000 bytes may arrive as 8192, 8192 and 3616.
        byte[] buffer = new byte[8192];
        long count = 0;
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            // A long count, so copies past 2 GB do not overflow.
            count += n;
        }
        return count;
    }

    public static Uri buildDocumentUri(String authority, String documentId) {
        return DocumentsContract.buildDocumentUri(authority, documentId);
    }

    public static Uri buildChildDocumentsUri(String authority, String parentDocumentId) {
        return DocumentsContract.buildChildDocumentsUri(authority, parentDocumentId);
    }

    public static String getDocumentId(Uri documentUri) {
        return DocumentsContract.getDocumentId(documentUri);
    }

    /**
     * Marks a children Uri for manage mode with a query parameter; no provider or loader here reads it.
     */
    public static Uri setManageMode(Uri uri) {
        return uri.buildUpon().appendQueryParameter("manage", "true").build();
    }

    public static boolean deleteDocument(ContentResolver resolver, Uri documentUri) {
        try {
            return DocumentsContract.deleteDocument(resolver, documentUri);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies a document into a directory: by the provider itself when both are of one provider,
     * else by streaming its content into a new document of the directory's provider. Returns the
     * new document's Uri.
     */
    public static Uri copyDocument(ContentResolver resolver, Uri src, Uri dstDir) throws IOException {
        // The same authority means one provider holds both, so the provider's own copy is used and
        // no bytes pass through this process.
        if (src.getAuthority().equals(dstDir.getAuthority())) {
            final Uri uri = DocumentsContract.copyDocument(resolver, src, dstDir);
            if (uri == null) {
                throw new IOException("Failed to copy " + src);
            }
            return uri;
        }
        final DocumentInfo info = DocumentInfo.fromUri(resolver, src);
        // The new document takes the source's MIME type and display name.
        final Uri dst = DocumentsContract.createDocument(resolver, dstDir, info.mimeType, info.displayName);
        if (dst == null) {
            throw new IOException("Failed to create " + info.displayName + " in " + dstDir);
        }
        InputStream in = null;
        try {
            in = resolver.openInputStream(src);
            // A false result and an IOException both lead to the same cleanup below.
            if (!EZFileUtils.copy(in, resolver.openOutputStream(dst))) {
                throw new IOException("Failed to copy " + src);
            }
        } catch (IOException e) {
            closeQuietly(in);
            // Deleting the half-written document keeps a failed copy from leaving a partial file;
            // the original exception is then rethrown.
            deleteDocument(resolver, dst);
            throw e;
        }
        return dst;
    }

    /**
     * Zips the documents (ids of parentDir's provider) into parentDir through its provider.
     */
    public static boolean compressDocument(ContentResolver resolver, Uri parentDir, ArrayList<String> docIds) {
        final Bundle extras = new Bundle();
        extras.putParcelable(DocumentsContract.EXTRA_URI, parentDir);
        extras.putStringArrayList(ExternalStorageProvider.EXTRA_DOCUMENT_IDS, docIds);
        // The provider does the work in its call method; a null reply or an unset result flag
        // counts as failure.
        final Bundle out = resolver.call(parentDir, ExternalStorageProvider.METHOD_COMPRESS, null, extras);
        return out != null && out.getBoolean(ExternalStorageProvider.EXTRA_RESULT);
    }

    /**
     * Extracts the archive beside it through its provider.
     */
    public static boolean uncompressDocument(ContentResolver resolver, Uri archive) {
        final Bundle extras = new Bundle();
        extras.putParcelable(DocumentsContract.EXTRA_URI, archive);
        // Same call protocol as compressDocument, with only the archive's Uri in the extras.
        final Bundle out = resolver.call(archive, ExternalStorageProvider.METHOD_UNCOMPRESS, null, extras);
        return out != null && out.getBoolean(ExternalStorageProvider.EXTRA_RESULT);
    }
}
