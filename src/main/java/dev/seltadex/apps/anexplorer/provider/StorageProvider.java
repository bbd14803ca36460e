/*
 * Holds the MediaStore Files Uri for the external volume, which indexes all files, not only media.
 */
package dev.seltadex.apps.anexplorer.provider;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * The device's media index of files: EZFileUtils drops the rows of deleted paths from FILE_URI.
 */
public class StorageProvider {
    public static final Uri FILE_URI = MediaStore.Files.getContentUri("external");
}
