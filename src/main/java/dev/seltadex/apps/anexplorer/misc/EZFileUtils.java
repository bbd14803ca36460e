/*
 * Static helpers for files on local storage and for documents reached through DocumentFile and a
 * ContentResolver: unique and FAT-safe names, copying, moving, deleting, searching, zipping and
 * unzipping, a recycle bin, and MediaStore upkeep. The DocumentFile copy methods open streams
 * through getInputStream and getOutputStream, pump bytes through fixed-size buffers, close
 * everything in finally blocks and then hand the written path to the media scanner. Unzipping
 * gives each top-level item a free name via getNewRootDirectoryName and
 * getNewChildPathByNewRootDirectoryName, creates parent folders with createDirectoryIfNeeded and
 * writes entries through the ExternalStorageProvider's DocumentFile. moveFileToRecycleBin and
 * moveRecycleBinToFile share one path layout: bin root, target root, original parent path, an
 * ez_recycle folder, then the item.
 */
package dev.seltadex.apps.anexplorer.misc;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import androidx.documentfile.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.welvelix.common.util.NavUtils;
import com.welvelix.common.util.DebugUtils;

import com.crashlytics.android.Crashlytics;
import com.welvelix.common.ThLog;
import com.welvelix.common.util.FileUtils;

import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.common.MediaStoreHelper;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.provider.ExternalStorageProvider;
import dev.seltadex.apps.anexplorer.provider.StorageProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Every member is static, so callers use the methods directly; the only shared values are the
 * logger, LOCALE and TAG.
 */
public class EZFileUtils {

    public static final ThLog gDebug = ThLog.fromClass(EZFileUtils.class);

    /**
     * The system locale is read once when the class loads; SearchFilter lowercases names with it,
     * so a later locale change is not picked up.
     */
    public static final Locale LOCALE = Resources.getSystem().getConfiguration().locale;
    /**
     * Appends the extension MimeTypeMap gives for mimeT, e.g. image/png with name "a" gives
     * "a.png"; a type with no known extension returns name unchanged.
     */
    public static String addExtension(String mimeT, String name) {
        final String extFromMime = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeT);
        if (extFromMime != null) {
            return name + "." + extFromMime;
        } else {
            return name;
        }
    }

    /**
     * An empty or null ext yields a file named exactly name, so no trailing dot is ever produced.
     */
    public static File buildFile(File parent, String name, String ext) {
        if (TextUtils.isEmpty(ext)) {
            return new File(parent, name);
        } else {
            return new File(parent, name + "." + ext);
        }
    }

    /**
     * Generate a unique file name for a document under a parent directory.
     * Conflicts are resolved by adding a number to the end of the document name.
     * e.g. Hello.txt -> Hello (1).txt
     *
     * @param parent - The parent document directory.
     *
     * @param mimeType - The mime type of the new file.
     * @param displayName - The display name of the new file.
     * @return A non-existing unique file.
     * @throws FileNotFoundException thrown if too many operations on same documents
     */
    public static File buildUniqueFile(File parent, String mimeType, String displayName)
            throws FileNotFoundException {

        String name = null;
        String ext = null;

        // Folders keep the whole display name and never get an extension.
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
            name = displayName;
        } else {
            String mimeTypeFromExt = null;
            // The split is at the last dot, so "a.tar.gz" becomes name "a.tar" and ext "gz".
            final int lastDot = displayName.lastIndexOf('.');
            if (lastDot >= 0) {
                name = displayName.substring(0, lastDot);
                ext = displayName.substring(lastDot + 1);
                mimeTypeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            } else {
                name = displayName;
            }

            // An unrecognised or missing extension counts as generic binary, so for any specific
            // mimeType the mismatch test below can fire.
            if (mimeTypeFromExt == null) {
                mimeTypeFromExt = "application/octet-stream";
            }
            final String extFromMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // When neither the type nor the extension agree, the display name is kept whole and
            // the type's extension is added: "notes.foo" with text/plain gives name "notes.foo"
            // and ext "txt". If the type has no known extension, extFromMime is null and buildFile
            // adds nothing.
            if (!NavUtils.equals(mimeType, mimeTypeFromExt) && !NavUtils.equals(ext, extFromMime)) {
                name = displayName;
                ext = extFromMime;
            }
        }

        File file = buildFile(parent, name, ext);

        // If conflicting files, start adding counter values to end
        int n = 0;
        // The first clash tries " (1)"; because n is compared before it is incremented, names up
        // to " (32)" are tried before the exception, e.g. Hello (1).txt through Hello (32).txt.
        while (file.exists()) {
            if (n++ >= 32) {
                throw new FileNotFoundException("Failed to create unique file");
            }
            file = buildFile(parent, name + " (" + n + ")", ext);
        }

        return file;
    }

    public static String buildValidFatFilename(String name) {
        // Empty names and the two dot entries cannot name a file, so a fixed placeholder is
        // returned.
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            return "(invalid)";
        }
        final StringBuilder res = new StringBuilder(name.length());
        // Each forbidden character is replaced one for one with an underscore, so "a:b?.txt"
        // becomes "a_b_.txt" before the length limit is applied.
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (isValidFatFilenameChar(c)) {
                res.append(c);
            } else {
                res.append('_');
            }
        }
        // The 255 limit is counted in UTF-8 bytes, not characters.
        trimFilename(res, 255);
        return res.toString();
    }

    /**
     * Zips the given documents into one archive created in targetParent and named after the first
     * document plus ".zip"; an empty list throws inside the try and yields false.
     */
    public static boolean compressFile(Context context, DocumentFile targetParent, List<DocumentFile> files) {
        ZipOutputStream zipOutputStream = null;
        boolean result = false;
        try {
            final DocumentFile zip = targetParent.createFile("zip", files.get(0).getName() + ".zip");
            OutputStream stream = getOutputStream(context, zip);
            zipOutputStream = new ZipOutputStream(stream);
            // Entry names start from an empty parent path, so every entry name begins with a
            // slash, e.g. "/photo.jpg".
            compressFile(context, "", zipOutputStream, files.toArray(new DocumentFile[files.size()]));
            // The last open entry is ended before close writes the archive's central directory.
            zipOutputStream.closeEntry();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            // Closing the zip stream also closes the provider stream it wraps.
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * A pure path-string test with no resolution of links or "..": equal paths count as contained,
     * and the added trailing slash keeps /a/bc from counting as inside /a/b.
     */
    public static boolean contains(File parent, File file) {
        if(parent == null || file == null) {
            return false;
        }
        String parentPath = parent.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        if (parentPath.equals(filePath)) {
            return true;
        }
        if (!parentPath.endsWith("/")) {
            parentPath += "/";
        }
        return filePath.startsWith(parentPath);
    }

    /**
     * Streams in to out through DebugUtils.copy and passes both streams to closeQuietly in every
     * case, so callers must not reuse them; an IOException is logged and returned as false.
     */
    public static boolean copy(InputStream in, OutputStream out) {
        try {
            try {
                DebugUtils.copy(in, out);
                out.flush();
                return true;
            } catch ( IOException e ) {
                Log.e("TransferThread", "writing failed");
                return false;
            }
        } finally {
            DebugUtils.closeQuietly(in);
            DebugUtils.closeQuietly(out);
        }
    }

    /**
     * Copies a single file, never a folder. A missing targetDir is first created under its parent.
     * The name loses its extension, and the MIME type derived from that extension is passed to
     * createFile. If creation fails, " (0)", " (1)" and so on up to " (31)" are appended in turn.
     */
    public static boolean copyDocument(Context context, DocumentFile sourceFile, DocumentFile targetDir) {

        // Folders are refused here; moveDocument walks folders and calls this only for files.
        if(!sourceFile.exists() || sourceFile.isDirectory()) {
            Log.e(TAG, "copyDocument: file not exist or is directory, " + sourceFile);
            return false;
        }

        byte[] buf = new byte[2048];
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        boolean result = true;

        try {
            // Only one missing level is recreated: createDirectory runs on targetDir's parent,
            // which must already exist.
            if (!targetDir.exists()) {
                targetDir = targetDir.getParentFile().createDirectory(targetDir.getName());
                if (targetDir == null || !targetDir.exists()) {
                    return false;
                }
            }

            // The type comes from the source's extension; an unknown extension gives
            // application/octet-stream.
            String fileMimeType = EZFileUtils.getTypeForFile(sourceFile);
            // The extension is dropped from the requested name, so "song.mp3" is requested as
            // "song" with type audio/mpeg.
            String fileName = EZFileUtils.getNameFromFilename(sourceFile.getName());
            DocumentFile targetFile = createFile(targetDir, fileMimeType, fileName);
            int n = 0;
            // createFile turns both a null result and any exception into null, which drives this
            // retry loop.
            while (targetFile == null) {
                if (n >= 32) {
                    return false;
                }
                targetFile = createFile(targetDir, fileMimeType, fileName + " (" + n + ")");
                n++;
            }

            // Both streams come from the ContentResolver, so source and target may be any provider
            // URI.
            outputStream = new BufferedOutputStream(getOutputStream(context, targetFile));
            inputStream = new BufferedInputStream(getInputStream(context, sourceFile));
            int cnt = 0;
            while ( (cnt = inputStream.read(buf, 0, 2048)) != -1) {
                outputStream.write(buf, 0, cnt);
            }
            // Only targets that map to a real file-system path are handed to the media scanner.
            final String realPath = MediaStoreHelper.getPath(context, targetFile.getUri());
            if(!TextUtils.isEmpty(realPath)) {
                Log.e("dc_test", "path: " + realPath);
                updateMediaStore(context, realPath);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "copyDocument: file not found, " + sourceFile);
            e.printStackTrace();
            // TODO: may need UI interaction
            result = false;
        } catch (IOException e ) {
            Log.e(TAG, "copyDocument: " + e.toString());
            // TODO: may need UI interaction
            result = false;
        } finally {
            // Flush before close so bytes still held in the buffer reach the provider.
            DebugUtils.flushQuietly(outputStream);
            DebugUtils.closeQuietly(outputStream);

            DebugUtils.closeQuietly(inputStream);
        }
        return result;
    }

    public static boolean copyFileOrFolder(File source, File targetParent, String filename) {
        // A non-empty filename replaces the base name but keeps the source's extension: source
        // "a.jpg" with filename "b" targets "b.jpg"; without a filename the source name is kept.
        File target = new File(targetParent, !TextUtils.isEmpty(filename) ? (filename + "." + EZFileUtils.getExtFromFilename(source.getName()) ): source.getName());
        try {
            List<String> failFiles = new ArrayList<>();
            // Success is judged by failFiles staying empty after FEUtil.copyFile has run; an
            // exception also yields false.
            FEUtil.copyFile(source, target, null, failFiles);
            return DebugUtils.isCollectionEmpty(failFiles);
        } catch (Exception e) {
            gDebug.e(e);
            return false;
        }
    }

    /**
     * Appends "(n)" with no space to the original name until nothing exists there: if "docs" is
     * taken it tries "docs(0)", then "docs(1)"; a free name is returned unchanged. The counter has
     * no upper limit.
     */
    public static File createNameForDirectory(File f) {
        String currentName = f.getName();
        int n = 0;
        while (f.exists()) {
            String name = currentName + "("+n+")";
            f = new File(f.getParent(), name);
            n++;
        }
        return f;
    }

    /**
     * Walks the slash-separated path one level at a time, creating each missing folder through the
     * provider and then resolving the next parent as a DocumentFile. The first segment is replaced
     * by newRootDirectoryName, so "a/b/c" with root name "a(0)" becomes a(0), then a(0)/b, then
     * a(0)/b/c. An empty path creates nothing and returns true.
     */
    public static boolean createDirectoryIfNeeded(String newRootDirectoryName, DocumentFile targetDocumentFile, File targetParent, String path, ExternalStorageProvider externalStorageProvider) throws FileNotFoundException {
        // 创建相应的目录
        String[] paths = path.split("/");
        List<String> pathList = new ArrayList<>();
        for (String s : paths) {
            if (!TextUtils.isEmpty(s)) {
                pathList.add(s);
            }
        }
        DocumentFile parentDocumentFile = targetDocumentFile;
        for (int i = 0, length = pathList.size(); i < length; i++) {
            final String name = i == 0 ? newRootDirectoryName : pathList.get(i);
            File file = new File(targetParent, name);
            // Existence is checked on the java.io.File while creation goes through the
            // DocumentFile, so both must describe the same folder.
            if (!file.exists()) {
                // 创建文件报错, 结束
                if (parentDocumentFile.createDirectory(name) == null) {
                    return false;
                }
            }
            // The next parent is re-resolved from the file path rather than taken from
            // createDirectory's result, so folders that already existed are reached too.
            parentDocumentFile = getDocumentFile(externalStorageProvider, file);
            targetParent = file;
        }
        return true;
    }

    /**
     * Wraps DocumentFile.createFile so that any exception, like a failed creation, comes back as
     * null; callers retry on null.
     */
    public static DocumentFile createFile(DocumentFile file, String mimeType ,String displayName) {

        try {
            return file.createFile(mimeType, displayName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes a writable file, or a folder tree depth-first; returns the result of the last delete
     * call, and false for a read-only file or a path that is neither file nor folder.
     */
    public static boolean deleteFile(File file) {
        if (file.exists() && file.isFile()) {
            if (file.canWrite()) {
                return file.delete();
            }
        } else if (file.isDirectory()) {
            // 如果是空目录, or one that can't be listed
            if (file.list() == null || file.list().length == 0) {
                return file.delete();
            }
            // Failures on children are ignored; only the final delete of this folder decides the
            // result.
            for (String filePath : file.list()) {
                File childFile = new File(file.getAbsolutePath() + "/" + filePath);
                if (childFile.isFile()) {
                    childFile.delete();
                } else {
                    // The recursive call already deletes the emptied subfolder when it can; the
                    // delete that follows repeats the attempt.
                    EZFileUtils.deleteFile(childFile);
                    childFile.delete();
                }
            }
            if(file.exists()) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Zero gives "empty"; otherwise a locale-grouped count with singular or plural, e.g. 1 gives
     * "1 file" and 1200 gives "1,200 files" in an English locale.
     */
    public static String formatFileCount(int count) {
        NumberFormat nf = NumberFormat.getInstance();
        return count == 0 ? "empty" : nf.format(count) + " file" + (count == 1 ? "" : "s");

    }

    /**
     * Picks the external MediaStore collection from the part of the guessed MIME type before the
     * slash, e.g. "clip.mp4" gives video/mp4 and so the video collection; any other type,
     * including folders, returns null.
     */
    public static Uri getContentUri(String path) {
        Uri contentUri = null;
        String mimetype = getTypeForFile(new File(path));
        mimetype = mimetype.split("/")[0];

        if ( "audio".equals(mimetype) ) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if ( "image".equals(mimetype) ) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ( "video".equals(mimetype) ) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        return contentUri;
    }

    /**
     * Finds the MediaStore row whose data column equals filePath in the collection chosen by
     * getContentUri and returns that collection URI with the row id appended; no match, a null
     * collection or any exception gives null.
     */
    public static Uri getContentUriFromFilePath(Context context, String filePath) {

        Uri uri = null;
        String[] whereArgs = new String[] {filePath};
        // The Images constants name the data and id columns, which the audio and video collections
        // share.
        String where = MediaStore.Images.Media.DATA + "= ?";
        String id = MediaStore.Images.Media._ID;
        Cursor cursor = null;

        try {
            uri = getContentUri(filePath);

            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, null, where, whereArgs, null);

            if ( cursor != null && cursor.moveToFirst() ) {
                int idx = cursor.getColumnIndex(id);

                long imgId = cursor.getInt(idx);
                return Uri.withAppendedPath(uri, String.valueOf(imgId));
            }
        } catch ( Exception ex ) {

        } finally {
            DebugUtils.closeQuietly(cursor);
        }

        return null;
    }

    /**
     * For a document directly inside the recycle bin path, descends through the first listed child
     * of each level until it reaches the ez_recycle folder, then returns that folder's first
     * entry; any other document maps straight to its own path.
     */
    public static File getCurrentFile(Context context, DocumentInfo documentInfo) {
        File file = new File(documentInfo.path);
        final String recycleBinPath = NavUtils.getRecycleBinPath(context);
        File parentFile = file.getParentFile();
        if(parentFile.getAbsolutePath().endsWith(recycleBinPath)) {
            while(!file.getAbsolutePath().endsWith("ez_recycle")) {
                if(!file.isDirectory()) {
                    break;
                }
                file = file.listFiles()[0];
            }
            file = file.listFiles()[0];
        }
        return file;
    }

    /**
     * Maps a local file to the provider's document id and wraps it as a DocumentFile; a
     * FileNotFoundException from the provider passes to the caller.
     */
    public static DocumentFile getDocumentFile(ExternalStorageProvider externalStorageProvider, File file) throws FileNotFoundException {
        String docId = externalStorageProvider.getDocIdForFile(file);
        return externalStorageProvider.getDocumentFile(docId, file);
    }

    /**
     * Returns the text after the last dot with case kept: "a.tar.gz" gives "gz", "noext" gives ""
     * and ".hidden" gives "hidden".
     */
    public static String getExtFromFilename(String filename) {
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition != -1) {
            return filename.substring(dotPosition + 1);
        } else {
            // No extension.
            return "";
        }
    }

    /**
     * Returns the display name of the first row, or an empty string when the query finds nothing
     * or throws.
     */
    public static String getFilenameFromContentUri(Context context, Uri uri) {

        String fileName = "";
        String[] proj = { MediaStore.MediaColumns.DISPLAY_NAME };
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(uri, proj, null, null, null);
            if ( cur != null && cur.moveToFirst() ) {
                int pathIdx = cur.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                fileName = cur.getString(pathIdx);
            }
        } catch(Exception ex) {
        } finally {
            DebugUtils.closeQuietly(cur);
        }
        return fileName;
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream getInputStream(Context context, DocumentFile file) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(file.getUri());
    }

    /**
     * Extracts file name for a file path.
     * @param filePath  full path
     */
    public static String getName(String filePath) {
        if ( filePath == null ) {
            return null;
        }

        // Without a separator the whole string is the name; a trailing separator yields an empty
        // name, e.g. "/a/b/" gives "".
        int separatorPos = filePath.lastIndexOf(File.separator);
        int fileNamePos = separatorPos == -1 ? 0 : separatorPos + 1;

        return filePath.substring(fileNamePos);
    }

    /**
     * Reads the display-name column of the first row; returns null for a null cursor, a missing
     * column or no rows, and for a SecurityException, which is logged and reported; other
     * exceptions propagate.
     */
    public static String getNameByUri(Context context, Uri uri) {
        String filename = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                gDebug.d("Cursor is null. Url: " + uri);
                return null;
            }
            int columnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                filename = cursor.getString(columnIndex);
                gDebug.d("Name: " + filename);
            } else {
                return null;
            }
        } catch (SecurityException se) {
            gDebug.e("Failed to get name by uri", se);
            Crashlytics.logException(se);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filename;
    }

    /**
     * Drops everything from the last dot on: "a.tar.gz" gives "a.tar", and ".hidden" gives an
     * empty string.
     */
    public static String getNameFromFilename(String filename) {
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition != -1) {
            return filename.substring(0, dotPosition);
        } else {
            // No extension.
            return filename;
        }
    }

    /**
     * Rewrites an entry path so its first segment becomes newRootDirectoryName. Searching for a
     * slash from index 1 skips a leading one, so "a/b/c.txt" and "/a/b/c.txt" with root "a(0)"
     * both give "a(0)/b/c.txt". A folder entry "a/" gives "a(0)/", and a plain file name gets the
     * root prefixed.
     */
    public static String getNewChildPathByNewRootDirectoryName(String newRootDirectoryName, ZipEntry zipEntry) {
        String name = zipEntry.getName();
        int preSlashIndex = name.indexOf("/", 1);
        if (zipEntry.isDirectory() || preSlashIndex >= 0) {
            if (preSlashIndex < 0) {
                return newRootDirectoryName;
            }
            return newRootDirectoryName + name.substring(preSlashIndex);
        } else {
            return newRootDirectoryName + (name.startsWith("/") ? name : "/" + name);
        }
    }

    /**
     * Returns file unchanged when nothing exists there; otherwise folders and names without an
     * extension get "(n)" through createNameForDirectory, and other files get it before the
     * extension: "pic.jpg" becomes "pic(0).jpg", then "pic(1).jpg".
     */
    public static File getNewNameIfExists(File file) {
        if(file.isDirectory()) {
            file = createNameForDirectory(file);
        } else {
            String ext = getExtFromFilename(file.getName());
            if(TextUtils.isEmpty(ext)){
                file = createNameForDirectory(file);
            } else {
                String name = file.getName();
                int dotPosition = name.lastIndexOf('.');
                if (dotPosition != -1) {
                    name = name.substring(0, dotPosition);
                }
                int n = 0;
                while (file.exists()) {
                    String newName = name + "("+n+")." + ext;
                    file = new File(file.getParent(), newName);
                    n++;
                }
            }
        }
        return file;
    }

    /**
     * Chooses the free name for an entry's top-level item in targetParent: for an entry inside a
     * folder, its first non-empty path segment made unique; for a file at the archive root, the
     * entry name itself made unique. E.g. "a/x.txt" gives "a(0)" when "a" is taken. Null only when
     * no segment is non-empty, as for an entry named "/".
     */
    public static String getNewRootDirectoryName(File targetParent, ZipEntry zipEntry) {
        String newRootDirectoryName = null;

        // 加 (n) 防止压缩包根目录已存在
        if (zipEntry.isDirectory() || zipEntry.getName().indexOf("/", 1) >= 0) {
            String[] paths = zipEntry.getName().split("/");
            for (String s : paths) {
                if (!TextUtils.isEmpty(s)) {
                    newRootDirectoryName = s;
                    break;
                }
            }

            if (newRootDirectoryName == null) {
                return null;
            }

            File file = getNewNameIfExists(new File(targetParent, newRootDirectoryName));
            newRootDirectoryName = file.getName();
        } else {
            // 只有压缩包根目录下的文件
            File file = getNewNameIfExists(new File(targetParent, zipEntry.getName()));
            newRootDirectoryName = file.getName();
        }
        return newRootDirectoryName;
    }

    /**
     * Inverts moveFileToRecycleBin's layout: BIN/t/storage/a/ez_recycle/b.jpg loses "BIN/" to give
     * "t/storage/a/ez_recycle/b.jpg", loses the target-root segment to give
     * "/storage/a/ez_recycle/b.jpg", and loses the first "ez_recycle/" to give "/storage/a/b.jpg".
     */
    public static String getOriginalPath(Context context, File recycledFile) {
        final String recycleBinPath = NavUtils.getRecycleBinPath(context);
        String path = recycledFile.getAbsolutePath().replaceFirst(recycleBinPath + "/", "");
        path = path.substring(path.indexOf("/"));
        path = path.replaceFirst("ez_recycle/","");
        return path;
    }

   /**
    * The caller owns the returned stream and must close it; each caller here does so in a finally
    * block.
    */
   public static OutputStream getOutputStream(Context context, DocumentFile file) throws FileNotFoundException {
        return context.getContentResolver().openOutputStream(file.getUri());
    }

    /**
     * Folders report the document-directory type; files fall back to guessing from the name.
     */
    public static String getTypeForFile(File file) {
        if (file.isDirectory()) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        } else {
            return getTypeForName(file.getName());
        }
    }

    public static String getTypeForFile(DocumentFile file) {
        if (file.isDirectory()) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        } else {
            return getTypeForName(file.getName());
        }
    }

    /**
     * The extension is lowercased with Locale.US so the result does not depend on the device
     * language, e.g. "IMG.JPG" gives image/jpeg; no dot or an unknown extension gives
     * application/octet-stream.
     */
    public static String getTypeForName(String name) {
        final int lastDot = name.lastIndexOf('.');
        if (lastDot >= 0) {
            final String extension = name.substring(lastDot + 1).toLowerCase(Locale.US);
            final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    public static String makeFilePath(String parent, String fileName) {
        // Empty input yields "" instead of a path with a dangling separator.
        if (TextUtils.isEmpty(parent) || TextUtils.isEmpty(fileName)) {
            return "";
        }
        return parent + File.separator + fileName;
    }

    public static String makeFilePath(File parent, String fileName) {
        // Same rule with a File parent; java.io.File joins the parts.
        if (parent == null || TextUtils.isEmpty(fileName)) {
            return "";
        }
        return new File(parent, fileName).getPath();
    }

    /**
     * Copies only; the source is never deleted here. Folders are recreated and their children
     * handled recursively; true only when every child was copied.
     */
    public static boolean moveDocument(Context context, DocumentFile sourceFile, DocumentFile targetDir) {
        // A target that is not a folder, or a source that is neither file nor folder, returns
        // false.
        if (targetDir.isDirectory()) {
            if (sourceFile.isFile()) {
                return copyDocument(context, sourceFile, targetDir);
            } else if (sourceFile.isDirectory()) {
                // Children are listed before the target folder is created.
                DocumentFile[] children = sourceFile.listFiles();
                DocumentFile targetDirChild = targetDir.createDirectory(sourceFile.getName());
                if (targetDirChild == null || !targetDirChild.exists()) {
                    // 目标目录创建失败
                    return false;
                }
                boolean result = true;
                for (DocumentFile childFile : children) {
                    // The recursive call runs before the && test, so a failed child does not stop
                    // later siblings from being copied.
                    result = moveDocument(context, childFile, targetDirChild) && result;
                }
                return result;
            }
        }
        return false;
    }

    public static boolean moveFileOrFolder(File source, File targetParent, String filename) {
        // Names the target by the same rule as copyFileOrFolder; exceptions from
        // FileUtils.moveFile are logged and become false.
        File target = new File(targetParent, !TextUtils.isEmpty(filename) ? (filename + "." + EZFileUtils.getExtFromFilename(source.getName()) ): source.getName());
        try {
            FileUtils.moveFile(source, target, true);
            return true;
        } catch (Exception e) {
            gDebug.e(e);
            return false;
        }
    }

    /**
     * Remove file from original position and save to
     * recycle bin
     */
    public static boolean moveFileToRecycleBin(Context context, DocumentInfo documentInfo, String targetRoot) {
        String recycleBinPath = null;
        // Items already inside the recycle bin are refused.
        if (documentInfo.path != null && documentInfo.path.startsWith(NavUtils.getRecycleBinPath(context))) {
            return false;
        }
        // The original path is mirrored under the bin: path "/storage/a/b.jpg" with targetRoot "t"
        // gives the folder BIN/t/storage/a/ez_recycle, and the item lands as
        // BIN/t/storage/a/ez_recycle/b.jpg.
        String recycleBin = NavUtils.getRecycleBinPath(context) + "/" + targetRoot + documentInfo.path;
        recycleBinPath = recycleBin.substring(0, recycleBin.lastIndexOf("/")) + "/ez_recycle";
        File recyclePath = new File(recycleBinPath);
        if (!recyclePath.exists()) {
            if (!recyclePath.mkdirs()) {
                Log.e(TAG, "Recycle Bin failed!");
                return false;
            }
        }

        try {
            // No new name is given, so the item keeps its own name inside ez_recycle.
            return moveFileOrFolder(new File(documentInfo.path), recyclePath, null);
        } catch (Exception e) {
            e.printStackTrace();
            gDebug.e("Failed to moveDocument, documentId: " + documentInfo.documentId +
                    ", uri: " + documentInfo.derivedUri + ", authority: " + documentInfo.authority
                    + ", path: " + documentInfo.path, e);
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * This method removes file from recycle bin
     * and saves in the New Directory
     */
    public static String moveRecycleBinToFile(Context context, DocumentInfo documentInfo) {
        // Locates the real item inside the bin entry and derives where it came from through the
        // ez_recycle layout.
        final File file = getCurrentFile(context, documentInfo);
        File targetPath = new File(getOriginalPath(context, file));
        File newDirectory = targetPath.getParentFile();
        // A failed mkdirs is only logged; the move below is still attempted.
        if (!newDirectory.exists()) {
            if (!newDirectory.mkdirs()) {
                Log.e(TAG, "Recycle Bin failed!");
            }
        }
        // The boolean from the move is ignored; whether the item left the bin is judged by
        // file.exists() below.
        moveFileOrFolder(file, newDirectory, null);
        ContentResolver resolver = context.getContentResolver();
        // The bin item goes once restored, and once no other file of its batch is left in it.
        if (!file.exists() && searchFiles(new File(documentInfo.path), (dir, name) -> new File(dir, name).isFile(), null).isEmpty()) {
            try {
                DebugUtils.deleteDocument(resolver, documentInfo.derivedUri);
            } catch (Exception e) {
                Log.w(TAG, "Failed to delete " + documentInfo);
            }
        }
        // Returns the intended restore path whether or not the move took place.
        return targetPath.getAbsolutePath();
    }

    /**
     * Strips the extension only when it maps to exactly mimeType: "a.png" with image/png gives
     * "a", while with image/jpeg it stays "a.png". mimeType must be non-null.
     */
    public static String removeExtension(String mimeType, String displayName) {
        final int lastDot = displayName.lastIndexOf('.');
        if (lastDot >= 0) {
            final String extension = displayName.substring(lastDot + 1).toLowerCase();
            final String nameMime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
            if (mimeType.equals(nameMime)) {
                return displayName.substring(0, lastDot);
            }
        }
        return displayName;
    }

    /**
     * Deletes the MediaStore rows for the path and, for a folder, every row beneath it; any error
     * is printed and swallowed.
     */
    public static void removeMediaStore(Context context, File file) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if(file.isDirectory()) {
                // The trailing slash keeps /a/b from matching /a/bc; LIKE narrows the rows and the
                // lower(substr(...)) test then compares the prefix ignoring case.
                String dataPath = file.getAbsolutePath() + "/";
                resolver.delete(StorageProvider.FILE_URI,
                        "_data LIKE ?1 AND lower(substr(_data,1,?2))=lower(?3)",
                        new String[]{dataPath + "%",
                                Integer.toString(dataPath.length()), dataPath});
            }
            // This second delete removes the row of the path itself, for files and folders alike.
            String dataPath = file.getAbsolutePath();
            resolver.delete(StorageProvider.FILE_URI,
                    "_data LIKE ?1 AND lower(_data)=lower(?2)",
                    new String[]{dataPath, dataPath});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the recursive search result into an ArrayList; without a Cancel the walk always runs
     * to the end.
     */
    public static ArrayList<File> searchDirectory(String targetPath, String searchText) {
        final List<File> files = searchFiles(new File(targetPath), new SearchFilter(searchText), null);
        ArrayList<File> temp = new ArrayList<File>();
        temp.addAll(files);
        return temp;
    }

    /**
     * Same as above, but cancel can stop the walk early, returning the matches found so far.
     */
    public static ArrayList<File> searchDirectory(String targetPath, String searchText, Cancel cancel) {
        final List<File> files = searchFiles(new File(targetPath), new SearchFilter(searchText), cancel);
        ArrayList<File> temp = new ArrayList<File>();
        temp.addAll(files);
        return temp;
    }

    /**
     * Collects matches depth-first, with this folder's matches before those of its subfolders; a
     * path that is not a readable folder lists as null and yields an empty list.
     */
    public static List<File> searchFiles(File destination, FilenameFilter filter, Cancel cancel)
    {
        List<File> fileList = new ArrayList<>();

        // The folder is listed twice, once through the filter and once in full, because subfolders
        // must be walked even when their own names do not match.
        final File[] matches = destination.listFiles(filter);
        final File[] files = destination.listFiles();

        if (matches != null)
            fileList.addAll(Arrays.asList(matches));
        if (files != null) {
            for (File file : files) {

                // Cancellation is checked before each entry, so a cancelled walk returns whatever
                // it has gathered.
                if(cancel != null && cancel.isCancelled()) {
                    return fileList;
                }

                if (file.isDirectory()) {
                    fileList.addAll(searchFiles(file, filter, cancel));
                }
            }
        }
        return fileList;
    }

    /**
     * Shortens res in place to fit maxBytes of UTF-8 by removing characters from the middle, then
     * marks the cut with "...", whose three bytes were reserved first; a 300-byte ASCII name with
     * limit 255 loses 48 middle characters and gains "...", ending at 255 bytes.
     */
    public static void trimFilename(StringBuilder res, int maxBytes) {
        byte[] raw = res.toString().getBytes(StandardCharsets.UTF_8);
        if (raw.length > maxBytes) {
            maxBytes -= 3;
            while (raw.length > maxBytes) {
                res.deleteCharAt(res.length() / 2);
                raw = res.toString().getBytes(StandardCharsets.UTF_8);
            }
            res.insert(res.length() / 2, "...");
        }
    }

    /**
     * Extracts the archive read from the `directory` document into the folder that holds zipFile.
     * Each top-level folder and each file at the archive's root comes out under a free name of its
     * own. Extraction stops with false at the first failure, and entries already written stay on
     * disk.
     */
    public static boolean uncompress(Context context, DocumentFile directory, File zipFile, ExternalStorageProvider externalStorageProvider) {
        ZipInputStream zipInputStream = null;
        int zipFileByteCount = 2048;
        ZipEntry zipEntry = null;
        String newRootDirectoryName = null;
        File targetParent = zipFile.getParentFile();
        DocumentFile externalParentDocumentFile = null;
        try {
            // The archive's folder must resolve as a provider document before any entry is read;
            // otherwise nothing is extracted.
            externalParentDocumentFile = getDocumentFile(externalStorageProvider, targetParent);
        } catch (FileNotFoundException e) {
            return false;
        }
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        boolean result = true;
        try {
            inputStream = getInputStream(context, directory);
            zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            // Maps each top-level folder of the archive to the free name chosen for it, so all of
            // that folder's entries land together; asking again would see the just-created folder
            // as taken and pick yet another name.
            Map<String, String> newRootDirectoryNames = new HashMap<>();
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // A file at the archive's root is extracted into targetParent under a free name of
                // its own; each top-level folder's free name comes from the first entry inside it.
                final boolean rootLevelFile = !zipEntry.isDirectory() && zipEntry.getName().indexOf("/", 1) < 0;
                // The top folder is the entry name up to the first slash after index 0, e.g.
                // "a/b/c.txt" gives "a".
                final String rootDirectory = rootLevelFile ? null : zipEntry.getName().substring(0, zipEntry.getName().indexOf("/", 1));
                if (!rootLevelFile && (newRootDirectoryName = newRootDirectoryNames.get(rootDirectory)) == null) {
                    newRootDirectoryName = getNewRootDirectoryName(targetParent, zipEntry);
                    // 如果压缩包有问题, 可能会出现 newRootDirectoryName == null
                    if (newRootDirectoryName == null) {
                        return false;
                    }
                    newRootDirectoryNames.put(rootDirectory, newRootDirectoryName);
                }
                // A root file gets its own free name, e.g. "readme.txt" becomes "readme(0).txt"
                // when taken; other entries are re-rooted under their folder's free name.
                final String childPath = rootLevelFile ? getNewRootDirectoryName(targetParent, zipEntry) : getNewChildPathByNewRootDirectoryName(newRootDirectoryName, zipEntry);
                // Canonical paths resolve ".." segments, so an entry such as "a/../../x" that
                // would land outside targetParent stops extraction with false.
                if (!isWithinDirectory(targetParent, new File(targetParent, childPath))) {
                    result = false;
                    break;
                }
                if (!zipEntry.isDirectory()) {
                    File targetPath = new File(targetParent, childPath);
                    File parentFile = targetPath.getParentFile();
                    // Parent folders come from the child path minus its last segment; a root file
                    // has no slash, so the path is empty and no folder is made.
                    if (!createDirectoryIfNeeded(newRootDirectoryName, externalParentDocumentFile, targetParent, childPath.substring(0, Math.max(0, childPath.lastIndexOf("/"))), externalStorageProvider)) {
                        result = false;
                        break;
                    }
                    final String pathExt = getExtFromFilename(targetPath.getName());
                    // The parent is resolved afresh through the provider because it may have been
                    // created just above.
                    DocumentFile targetFile = getDocumentFile(externalStorageProvider, parentFile).createFile(pathExt, targetPath.getName());// 创建文件失败, 结束
                    if (targetFile == null) {
                        result = false;
                        break;
                    }
                    byte[] buffer = new byte[zipFileByteCount];
                    try {
                        outputStream = new BufferedOutputStream(getOutputStream(context, targetFile), buffer.length);
                        int cnt = 0;
                        // ZipInputStream returns -1 at the end of each entry, so this loop copies
                        // only the current entry.
                        while ((cnt = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                            outputStream.write(buffer, 0, cnt);
                        }
                    } finally {
                        // Each entry's output is closed here so only one is open at a time, while
                        // the zip input stays open for the next entry.
                        DebugUtils.flushQuietly(outputStream);
                        DebugUtils.closeQuietly(outputStream);
                    }
                } else {
                    // 创建相应的目录
                    if (!createDirectoryIfNeeded(newRootDirectoryName, externalParentDocumentFile, targetParent, zipEntry.getName(), externalStorageProvider)) {
                        result = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Writes each document as an entry under parentPath, recursing into folders with the folder
     * name appended, so folder "docs" holding "a.txt" under an empty parent gives "/docs/a.txt".
     * An empty folder gets a directory entry ending in a slash so it is kept; a non-empty folder
     * gets no entry of its own.
     */
    public static void compressFile(Context context, String parentPath, ZipOutputStream zipOutputStream, DocumentFile[] files) throws Exception {
        byte[] buffer = new byte[1024];
        for (DocumentFile file : files) {
            if (!file.isDirectory()) {
                ZipEntry zipEntry = new ZipEntry(parentPath + "/" + file.getName());
                // The input opens before the entry starts; finally closes it even when writing
                // fails, and the exception then passes to the caller.
                InputStream inputStream = getInputStream(context, file);
                try {
                    zipOutputStream.putNextEntry(zipEntry);
                    int index;
                    while ((index = inputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, index);
                    }
                } finally {
                    inputStream.close();
                }
            } else {
                if (file.listFiles().length == 0) {//it is an empty folder
                    zipOutputStream.putNextEntry(new ZipEntry(parentPath + "/" + file.getName() + "/"));
                } else {//it is not an empty folder
                    compressFile(context, parentPath + "/" + file.getName(), zipOutputStream, file.listFiles());
                }
            }
        }
    }

    /**
     * Same prefix rule as contains, but on canonical paths, so ".", ".." and symbolic links are
     * resolved first; the added separator keeps /x/ab from passing as inside /x/a.
     */
    private static boolean isWithinDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) {
            return true;
        }
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return filePath.startsWith(basePath);
    }

    /**
     * Control characters 0x00 to 0x1F, DEL and the reserved set " * / : < > ? \ | are refused;
     * every other char, non-ASCII included, is allowed.
     */
    private static boolean isValidFatFilenameChar(char c) {
        if ((0x00 <= c && c <= 0x1f)) {
            return false;
        }
        switch (c) {
            case '"':
            case '*':
            case '/':
            case ':':
            case '<':
            case '\\':
            case '|':
            case 0x7F:
            case '>':
            case '?':
                return false;
            default:
                return true;
        }
    }

    /**
     * Asks the media scanner to index each path with MIME types left null for it to infer; the
     * call returns before scanning ends and completion is only logged, so callers get no result.
     */
    public static void updateMediaStore(Context context, String... newPaths) {

        gDebug.d("Start to updateMediaStore: " + Arrays.toString(newPaths));
        MediaScannerConnection.scanFile(context, newPaths, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {
                        gDebug.d("updateMediaStore, path: " + path + ", uri: " + uri);
                    }
                });
    }

    /**
     * Single-path form used by the copy methods; any exception while starting the scan is printed
     * and swallowed.
     */
    public static void updateMediaStore(Context context, String newPath) {
        try {
            Utils.hasKitKat();
            updateMediaStore(context, new String[]{newPath});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive substring match on names; the filename is lowercased but searchQuery is
     * used as given, so the query must already be lowercase to match.
     */
    private static class SearchFilter implements FilenameFilter {
        public String searchQuery;
        public boolean onlyFolders;

        public SearchFilter(String searchQuery) {
            this.searchQuery = searchQuery;
        }

        @Override
        public boolean accept(File dir, String filename) {
            filename = filename.toLowerCase(LOCALE);
            // Names starting with a dot fail in both branches, so hidden entries never match.
            if (!onlyFolders && !filename.startsWith("."))
                return filename.contains(searchQuery);
            else
                return !dir.isDirectory() && !filename.startsWith(".")
                        && (filename.contains(searchQuery) || filename.endsWith(searchQuery));
        }
    }

    /**
     * Log tag shared by the methods above.
     */
    private static final String TAG = "EZFileUtils";

    /**
     * Writes an already open stream into a new document in targetDir with the given type and name,
     * retrying with " (0)" up to " (31)" when creation fails, as copyDocument does.
     */
    public static boolean copy(Context context, InputStream in, String mimeType, String filename, DocumentFile targetDir) {
        byte[] buf = new byte[2048];
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        boolean result = true;

        try {
            // Only one missing level is recreated: createDirectory runs on targetDir's parent,
            // which must already exist.
            if (!targetDir.exists()) {
                targetDir = targetDir.getParentFile().createDirectory(targetDir.getName());
                if (targetDir == null || !targetDir.exists()) {
                    return false;
                }
            }

            DocumentFile targetFile = createFile(targetDir, mimeType, filename);
            int n = 0;
            while (targetFile == null) {
                if (n >= 32) {
                    return false;
                }
                targetFile = createFile(targetDir, mimeType, filename + " (" + n + ")");
                n++;
            }

            outputStream = new BufferedOutputStream(getOutputStream(context, targetFile));
            inputStream = new BufferedInputStream(in);
            int cnt = 0;
            while ( (cnt = inputStream.read(buf, 0, 2048)) != -1) {
                outputStream.write(buf, 0, cnt);
            }
            // Only targets that map to a real file-system path are handed to the media scanner.
            final String realPath = MediaStoreHelper.getPath(context, targetFile.getUri());
            if(!TextUtils.isEmpty(realPath)) {
                EZFileUtils.updateMediaStore(context, realPath);
            }
        } catch (IOException e ) {
            Log.e(TAG, "copyDocument: " + e.toString());
            // TODO: may need UI interaction
            result = false;
        } finally {
            DebugUtils.flushQuietly(outputStream);
            DebugUtils.closeQuietly(outputStream);
            DebugUtils.closeQuietly(inputStream);
            // in is also closed on its own because its wrapper is not yet created when an early
            // return happens first.
            DebugUtils.closeQuietly(in);
        }
        return result;

    }

    /**
     * Polled by searchFiles before each folder entry; returning true stops the walk early.
     */
    public interface Cancel {
        boolean isCancelled();
    }
}
