/*
 * Works with the Android MediaStore on behalf of the file manager. It removes media rows and
 * thumbnails for a file path, maps document, content and file URIs to filesystem paths through the
 * _data column, reads image and video rows into MediaFile objects, and requests a media scan of a
 * file. Every query closes its cursor on each exit path; ordinary exceptions become a null result,
 * while other Throwables are rethrown.
 */
package dev.seltadex.apps.anexplorer.common;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.welvelix.common.ThLog;
import com.welvelix.common.util.FileUtils;

import dev.seltadex.apps.anexplorer.DocumentsApplication;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MediaStoreHelper {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    /**
     * Looks the path up as an image first and as a video only if no image row matches. Audio and
     * other files are never matched, so they return false. For an image, thumbnail rows and the
     * mini-thumbnail file on disk are removed before the image row itself.
     */
    public static boolean delete(Context context, String path) {
        MediaFile.MediaImage mediaImage = getImageInfo(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?",
                new String[]{path}, null);
        if (mediaImage != null) {
            // Removes thumbnail rows whose image_id matches, so no thumbnail entries point at the
            // deleted image.
            context.getContentResolver().delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    "image_id = ?", new String[]{"" + mediaImage.id});
            Cursor thumbnailCursor = null;
            try {
                thumbnailCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), mediaImage.id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (thumbnailCursor != null && thumbnailCursor.getCount() > 0) {
                    thumbnailCursor.moveToFirst();
                    // The mini thumbnail's _data column holds its file path; that file is deleted
                    // directly because removing the rows does not cover it here.
                    String thumbnailPath = thumbnailCursor.getString(thumbnailCursor.getColumnIndex("_data"));
                    if (thumbnailPath != null) {
                        File file = new File(thumbnailPath);
                        if (file.exists()) {
                            FileUtils.delete(file);
                        }
                    }
                }
                boolean deleted;
                try {
                    // Deletes by row URI, e.g. id 42 gives the images content URI with /42
                    // appended. If this throws SecurityException, the fallback deletes by matching
                    // _data to the stored path instead.
                    deleted = deleteFile(context,
                            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaImage.id)));
                } catch (SecurityException e) {
                    gDebug.e(e);
                    deleted = deleteFile(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            mediaImage.path);
                }
                return deleted;
            } finally {
                if (thumbnailCursor != null) {
                    thumbnailCursor.close();
                }
            }
        } else {
            MediaFile.MediaVideo mediaVideo = getVideoInfo(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?",
                    new String[]{path});
            boolean deleted;
            if (mediaVideo != null) {
                // Mirrors the image branch for video: thumbnail rows are removed by video_id, then
                // the row is deleted by id URI, with a fallback by path. Returns true only if a
                // row was actually deleted.
                context.getContentResolver().delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        "video_id = ?", new String[]{"" + mediaVideo.id});
                try {
                    deleted = deleteFile(context,
                            Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaVideo.id)));
                } catch (SecurityException e) {
                    gDebug.e(e);
                    deleted = deleteFile(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            mediaVideo.path);
                }
                if (deleted) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True only when the resolver reports at least one deleted row.
     */
    public static boolean deleteFile(Context context, Uri uri) {
        return context.getContentResolver().delete(uri, null, null) > 0;
    }

    /**
     * Deletes every row under the URI whose _data equals the path.
     */
    public static boolean deleteFile(Context context, Uri uri, String path) {
        return context.getContentResolver().delete(uri, "_data=?", new String[]{path}) > 0;
    }

    /**
     * Projects only _data and reads the first row. Returns null when there is no cursor, no row or
     * no such column, or when an Exception is thrown; that exception is reported to Crashlytics.
     * Other Throwables are rethrown after the cursor is closed.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            int columnIndex = cursor.getColumnIndex("_data");
            if (columnIndex >= 0) {
                String data = cursor.getString(columnIndex);
                if (cursor != null) {
                    cursor.close();
                }
                return data;
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Exception e) {
            Crashlytics.logException(e);
            if (cursor != null) {
                cursor.close();
            }
            gDebug.e("Failed to get _data from uri: " + uri);
            return null;
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
    }

    public static MediaFile.MediaImage getImageInfo(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        return !uri.toString().startsWith("content://") ? null :
                getImageInfo(context, uri, null, null, null);
    }

    public static MediaFile.MediaImage getImageInfo(Context context, Uri uri, String selection,
                                                    String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if (uri != null) {
            try {
                cursor = context.getContentResolver().query(uri, new String[]{"", "_data",
                                "mime_type", "_size", "_display_name", "orientation", "date_added"}, selection,
                        selectionArgs, sortOrder);
                // Only the first matching row is used; a cursor with no rows gives null.
                if (cursor == null || !cursor.moveToNext()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }
                // Only id and path are stored on the result; callers such as delete rely on those
                // two fields.
                MediaFile.MediaImage mediaImage = new MediaFile.MediaImage();

                mediaImage.id = cursor.getLong(cursor.getColumnIndex(""));
                Uri.withAppendedPath(uri, String.valueOf(mediaImage.id));
                mediaImage.path = cursor.getString(cursor.getColumnIndex("_data"));
                cursor.getString(cursor.getColumnIndex("mime_type"));
                cursor.getLong(cursor.getColumnIndex("_size"));
                cursor.getString(cursor.getColumnIndex("_display_name"));
                cursor.getInt(cursor.getColumnIndex("orientation"));
                cursor.getLong(cursor.getColumnIndex("date_added"));

                if (cursor != null) {
                    cursor.close();
                }
                return mediaImage;
            } catch (Exception e) {
                Crashlytics.logException(e);
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            } catch (Throwable throwable) {
                if (cursor != null) {
                    cursor.close();
                }
                throw throwable;
            }
        }
        return null;
    }

    /**
     * Same pattern as getImageInfo, but exceptions go to the local logger rather than Crashlytics,
     * and null is returned at the end.
     */
    private static MediaFile.MediaVideo getVideoInfo(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        if (uri != null) {
            try {
                cursor = context.getContentResolver().query(uri, new String[]{"", "_data",
                                "mime_type", "_size", "_display_name", "mini_thumb_magic", "date_added", "duration"},
                        selection, selectionArgs, null);
                if (cursor == null || !cursor.moveToNext()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    MediaFile.MediaVideo video = new MediaFile.MediaVideo();
                    video.id = cursor.getLong(cursor.getColumnIndex(""));
                    video.path = cursor.getString(cursor.getColumnIndex("_data"));
                    cursor.getString(cursor.getColumnIndex("mime_type"));
                    cursor.getLong(cursor.getColumnIndex("_size"));
                    cursor.getString(cursor.getColumnIndex("_display_name"));
                    cursor.getLong(cursor.getColumnIndex("date_added"));
                    cursor.getLong(cursor.getColumnIndex("duration"));

                    if (cursor != null) {
                        cursor.close();
                    }
                    return video;
                }
            } catch (Exception e) {
                gDebug.e(e);
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable throwable) {
                if (cursor != null) {
                    cursor.close();
                }
                throw throwable;
            }
        }
        return null;
    }

    /**
     * Resolves a URI to a filesystem path by case. For an external-storage document, an id like
     * primary:DCIM/a.jpg becomes the external storage directory plus /DCIM/a.jpg. Any other volume
     * prefix uses the secondary root from the roots cache. A downloads document needs an all-digit
     * id, e.g. 123, which is looked up as public_downloads/123. A media document such as image:45
     * queries the matching media table with 45 as the argument. Any other document authority gives
     * null. The NewApi suppression is covered by the KitKat check that guards the
     * DocumentsContract calls.
     */
    @SuppressLint("NewApi")
    public static String getPath(Context context, Uri uri) {
        String[] split;
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                String secondaryRootPath = DocumentsApplication.getRootsCache().getSecondaryRoot().path;
                // Returns null when no secondary root path is known, rather than building a path
                // from it.
                if (secondaryRootPath == null) {
                    return null;
                }
                return secondaryRootPath + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                if (!TextUtils.isDigitsOnly(DocumentsContract.getDocumentId(uri))) {
                    return null;
                }
                return getDataColumn(context, ContentUris.withAppendedId(Uri.parse(
                        "content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri))),
                        null, null);
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                Uri contentUri;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Types other than image, video and audio leave the content URI null, and
                    // getDataColumn's exception handling then turns that into a null result.
                    contentUri = null;
                }
                return getDataColumn(context, contentUri, "", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }
        return null;
    }

    /**
     * Asks the media scanner to index one file so the MediaStore picks it up. Passing null MIME
     * types lets the scanner infer the type from the file extension, and the completion callback
     * ignores its result, so the call returns before scanning finishes.
     */
    public static void scanFile(Context context, File file) {
        List files = Collections.singletonList(file);
        if (files != null && files.size() >= 0) {
            String[] paths = new String[files.size()];
            int i = 0;
            for (Iterator it = files.iterator(); it.hasNext(); ) {
                paths[i] = ((File) it.next()).getPath();
                i++;
            }
            gDebug.i("scanFiles, size: " + files.size());
            MediaScannerConnection.scanFile(context, paths, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }
    }

}
