/*
 * Tests MIME types against exact or wildcard filters, singly or as a list, and holds two fixed
 * type lists. The list form is true if any filter matches, so a list of filters is the union of
 * its matches.
 */
package dev.seltadex.apps.anexplorer.misc;

/**
 * Matches MIME types against filters such as "image/*"; a null filter matches any type.
 */
public class MimePredicate {
    /**
     * Used by IconHelper.getMimeIcon to pick the archive icon.
     */
    public static final String[] COMPRESSED_MIMES = new String[]{"application/zip", "application/x-zip-compressed",
            "application/rar", "application/x-rar-compressed", "application/x-7z-compressed", "application/x-tar",
            "application/gzip", "application/x-gzip", "application/x-bzip2"};
    /**
     * Types not set on a share intent; the any-type filter is set instead.
     */
    public static final String[] SHARE_SKIP_MIMES = new String[]{"vnd.android.document/*", "application/octet-stream"};

    /**
     * Null filters accept everything; otherwise the type must match one of them.
     */
    public static boolean mimeMatches(String[] filters, String test) {
        if (filters == null) {
            // A null list matches even a null type, unlike the single-filter form below.
            return true;
        }
        for (String filter : filters) {
            if (mimeMatches(filter, test)) {
                return true;
            }
        }
        return false;
    }

    public static boolean mimeMatches(String filter, String test) {
        if (test == null) {
            return false;
        } else if (filter == null || "*/*".equals(filter)) {
            return true;
        } else if (filter.equals(test)) {
            return true;
        } else if (filter.endsWith("/*")) {
            return test.startsWith(filter.substring(0, filter.length() - 1));
        }
        return false;
    }
}
