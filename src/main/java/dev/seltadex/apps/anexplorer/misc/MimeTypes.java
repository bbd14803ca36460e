/*
 * Contains a single helper that reduces a list of MIME types to the narrowest filter covering all
 * of them.
 */
package dev.seltadex.apps.anexplorer.misc;

import java.util.List;

/**
 * MIME type helpers.
 */
public class MimeTypes {

    /**
     * The one type all share, else "type/*" when they share the top-level type, else the any-type filter.
     */
    public static String findCommonMimeType(List<String> mimeTypes) {
        String common = null;
        for (String mimeType : mimeTypes) {
            if (mimeType == null || !mimeType.contains("/")) {
                // One null or slashless type makes the whole answer the any-type filter.
                return "*/*";
            }
            if (common == null) {
                common = mimeType;
            } else if (!common.equals(mimeType)) {
                final String top = mimeType.substring(0, mimeType.indexOf('/'));
                if (!common.startsWith(top + "/")) {
                    return "*/*";
                }
                common = top + "/*";
            }
        }
        // An empty list gives the any-type filter.
        return common == null ? "*/*" : common;
    }
}
