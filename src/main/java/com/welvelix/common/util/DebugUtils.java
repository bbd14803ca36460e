package com.welvelix.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Locale;

/**
 * The app's locale, stream and document helpers.
 */
public class DebugUtils {
    public static Locale gLocale = null;

    public static Locale getLocale() {
        return gLocale != null ? gLocale : Locale.getDefault();
    }

    public static Context attachBaseContext(Context context) {
        if (gLocale == null) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(gLocale);
        return context.createConfigurationContext(configuration);
    }

    public static void applyLocale(Context context) {
        if (gLocale == null) {
            return;
        }
        Resources resources = context.getResources();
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
        byte[] buffer = new byte[8192];
        long count = 0;
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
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
     * Marks a children Uri for manage mode; its provider and the directory loader read the flag.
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
}
