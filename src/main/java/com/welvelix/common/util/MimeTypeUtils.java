/*
 * Finds a uri's MIME type: content uris ask the content resolver, and all others go to FileUtils
 * by their path.
 */
package com.welvelix.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public class MimeTypeUtils {

    /**
     * The resolver's type for a content uri, else the type of the extension; "" when unknown.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);
        } else {
            // A uri with no scheme also lands here, since equals on a null scheme is false.
            mimeType = FileUtils.getMimeType(uri.getPath());
        }
        return mimeType == null ? "" : mimeType;
    }
}
