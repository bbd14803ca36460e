/*
 * Static helpers for an Android app that compare, copy, move, delete and write files, derive MIME
 * types, extensions and file names, and report file actions to observers. copyFile is the central
 * path: it validates its input and checks free space with getStorageInfo. It then streams into the
 * destination, or into a temporary sibling when the destination exists, and checks the result with
 * contentEqualsRoughly before swapping it into place through renameTo. moveFile tries renameTo
 * first and falls back to copyFile or copyFolder followed by deleteRecursively. The copy, rename
 * and delete helpers notify every FileAction in the shared static gFileActionObservers list before
 * and after the action; the after-call is made only when the action succeeds.
 */
package com.welvelix.common.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.welvelix.common.ThLog;
import com.welvelix.common.ThinkCrashlytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for file operations.
 */
public class FileUtils {
    /**
     * Shared logger used by every method in this class for debug, warning, error and event
     * messages.
     */
    public static final ThLog gDebug = ThLog.fromClass(FileUtils.class);

    /**
     * Illegal characters for file name in NTFS and FAT32.
     * '"', '<', '>', '|', '\0', '\001',...,'\037', ':', '*', '?', '\\', '/'
     */
    public static final int[] ILLEGAL_CHARS = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
            20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
            58, 42, 63, 92, 47};

    static {
        // Sorts ILLEGAL_CHARS in place when the class loads, so the array is in ascending order
        // from first use, which Arrays.binarySearch needs; the order written in the declaration is
        // not kept.
        Arrays.sort(ILLEGAL_CHARS);
    }

    /**
     * Decides cheaply whether two files hold the same bytes. precheck4ContentEquals throws on
     * null, missing or directory input, returns false for different lengths and true for the same
     * canonical file. Equal files under 50 bytes are compared in full; longer files are compared
     * only in three 10-byte windows at the start, the end and the middle. For a 1000-byte file the
     * windows start at 0, 990 and 495, so files that differ only outside those 30 bytes are
     * reported equal.
     */
    public static boolean contentEqualsRoughly(File file1, File file2) throws IOException {
        gDebug.d("contentEqualsRoughly, file 1: " + file1 + ", file2:" + file2);
        int result = precheck4ContentEquals(file1, file2);
        if (result >= 0) {
            return result > 0;
        }

        if (file1.length() != file2.length()) {
            gDebug.d("length not equal, file1:" + file1.length() + ", file2:" + file2.length());
            return false;
        }

        // Short files are read in full because the 10-byte windows may not fit: at length 8,
        // contentEquals(…, 0, 10) sees 0 + 10 > 8 and returns false even for identical files.
        if (file1.length() < 50) {
            int smallFileResult = precheck4ContentEquals(file1, file2);
            if (smallFileResult >= 0) {
                return smallFileResult > 0;
            }

            // Compare small files byte by byte
            FileInputStream fis1 = null;
            FileInputStream fis2 = null;
            try {
                fis1 = new FileInputStream(file1);
                fis2 = new FileInputStream(file2);
                InputStream input1 = new BufferedInputStream(fis1);
                InputStream input2 = new BufferedInputStream(fis2);
                // Reads both streams in step until file1 ends; any differing byte returns false at
                // once, and so does file2 ending early, because -1 never equals a byte value.
                int ch = input1.read();
                while (-1 != ch) {
                    if (ch != input2.read()) {
                        return false;
                    }
                    ch = input1.read();
                }
                // Once file1 is exhausted, file2 must also be at its end; a trailing extra byte in
                // file2 would make this false.
                return input2.read() == -1;
            } finally {
                // Only the raw FileInputStreams are closed, since the BufferedInputStream wrappers
                // hold no resource of their own; close errors are swallowed so that they cannot
                // replace the comparison result.
                if (fis1 != null) {
                    try {
                        fis1.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }

                if (fis2 != null) {
                    try {
                        fis2.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            }
        }

        // Check first
        if (!contentEquals(file1, file2, 0, 10)) {
            return false;
        }

        // Check last
        if (!contentEquals(file1, file2, file1.length() - 10, 10)) {
            return false;
        }

        long halfLength = file1.length() / 2;
        // The middle window starts 5 bytes before half the length: for 51 bytes halfLength is 25,
        // so bytes 20 to 29 are compared. Files reaching here are at least 50 bytes long, so the
        // offset is never negative.
        return contentEquals(file1, file2, halfLength - 5, 10);
    }

    /**
     * Compares length bytes starting at offset in both files through read-only RandomAccessFiles.
     * If the window runs past the end of either file, it returns false without reading. Only an
     * overrun in file2 is also sent to crash logging, as an IllegalArgumentException. Example:
     * offset 990 with length 10 on a 1000-byte file gives 1000, which is not greater than 1000, so
     * the window is allowed.
     */
    public static boolean contentEquals(File file1, File file2, long offset, int length) throws IOException {
        if ((offset + length) > file1.length()) {
            gDebug.e("offset + length is large than the length of file1:" + file1.getAbsolutePath() + ", offset: " + offset
                    + ", length: " + length + ", file1 length: " + file1.length());
            return false;
        }
        if ((offset + length) > file2.length()) {
            String message = "offset + length is large than the length of file2:" + file2.getAbsolutePath() + ", offset: " + offset
                    + ", length: " + length + ", file2 length: " + file2.length();
            gDebug.e(message);
            ThinkCrashlytics.getInstance().logException(new IllegalArgumentException(message));
            return false;
        }
        RandomAccessFile raf1 = null;
        RandomAccessFile raf2 = null;
        boolean result;
        try {
            raf1 = new RandomAccessFile(file1, "r");
            raf2 = new RandomAccessFile(file2, "r");
            // Both buffers are sized by length, so a negative length throws
            // NegativeArraySizeException here.
            byte[] bb1 = new byte[length];
            byte[] bb2 = new byte[length];

            // A freshly opened RandomAccessFile is already at position 0, so seeking is needed
            // only for a positive offset.
            if (offset > 0) {
                raf1.seek(offset);
                raf2.seek(offset);
            }
            raf1.read(bb1);
            raf2.read(bb2);
            result = (bb1 == bb2 || (bb1.length == bb2.length));
            if (result) {
                // Scans the two buffers and stops at the first differing byte.
                for (int i = 0; i < bb1.length; i++) {
                    if (bb1[i] != bb2[i]) {
                        result = false;
                        break;
                    }
                }
            }
        } finally {
            // Unlike the other methods here, an IOException from close is not caught and reaches
            // the caller.
            if (raf1 != null) {
                raf1.close();
            }

            if (raf2 != null) {
                raf2.close();
            }
        }
        return result;
    }

    /**
     * copy srcFile to destFile
     *
     * @return always false
     * @throws IOException if the copy fails
     */
    public static boolean copyFile(File srcFile, File destFile, boolean notifyJustFileToMediaStore, boolean ignoreExistingDestFile) throws IOException {

        // Rules checked in order: non-null arguments, a source that exists and is not a directory,
        // a destination that is not the same file, a parent that exists or can be made, enough
        // free space, and an existing destination only when ignoreExistingDestFile is set and the
        // file is writable. After the copy, the written file must pass contentEqualsRoughly before
        // it replaces the destination.
        if (srcFile == null) {
            throw new NullPointerException("Source file must not be null");
        }
        if (destFile == null) {
            throw new NullPointerException("Destination file must not be null");
        }
        gDebug.event("==> Copy : " + srcFile.toString() + " -> " + destFile.toString());
        if (!srcFile.exists()) {
            throw new FileNotFoundException(srcFile.getAbsolutePath() + " doesn't exist");
        }

        if (srcFile.isDirectory()) {
            throw new IOException("Source '" + srcFile + "' exists but is a directory");
        }
        // Comparing canonical paths catches the same file reached through links or ".." segments;
        // opening the destination with FileOutputStream would otherwise truncate the source before
        // it is read.
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException("Source '" + srcFile + "' and destination '"
                    + destFile + "' are the same");
        }
        // 父目录不存在则先创建
        File destParent = destFile.getParentFile();
        if (destParent != null && (!destParent.exists() && !destParent.mkdirs())) {
            throw new IOException("Destination '" + destFile + "' directory cannot be created");
        }

        // The whole source size must fit in the usable space even when an existing destination
        // will be replaced, because the temporary copy is written beside it before the old file is
        // removed. Example: a 100 MB source with 80 MB free throws, whatever the size of the
        // existing destination.
        StorageInfo storageInfo = getStorageInfo(destFile.getParent());
        if (storageInfo.availableSize < srcFile.length()) {
            throw new IOException("No enough space for " + destFile.getParent()
                + ", its available size is: " + AndroidUtils.getHumanFriendlyByteCount(storageInfo.availableSize));
        }
        // 检查目标文件是否存在
        if (destFile.exists()) {
            if (destFile.isDirectory()) {
                throw new IOException("Destination '" + destFile + "' exists and is a directory.");
            }

            // An existing destination is accepted only when ignoreExistingDestFile is true and the
            // file is writable; a directory at that path is always rejected.
            if (!ignoreExistingDestFile) {
                throw new IOException("Destination '" + destFile + "' exists.");
            }

            if (!destFile.canWrite()) {
                throw new IOException("Destination '" + destFile + "' exists but is read-only");
            }
        }

        // 确保目标文件所在目录存在
        if (!ensureParentDirectoryOfFile(destFile)) {
            throw new IOException("Failed to ensure the parent directory of the file:" + destFile);
        }

        // Execute before copy callback
        reportBeforeFileCopy(srcFile, destFile);

        // 开始复制文件
        gDebug.d("Copy, " + srcFile.getAbsolutePath() + " -> " + destFile.getAbsolutePath());
        // tempDestFile stays null unless the destination already exists. In that case the bytes go
        // to a sibling named "<name>_<uuid>", so the existing file stays untouched until the copy
        // has been checked.
        File tempDestFile = null;
        File destFileToSave = destFile;
        if (destFile.exists()) {
            if (!ignoreExistingDestFile) {
                throw new IOException("Destination '" + destFile + "' exists.");
            }
            tempDestFile = new File(destFile.getParentFile(), destFile.getName() + "_" + UUID.randomUUID().toString());
            destFileToSave = tempDestFile;
            gDebug.d("destFile exist, create temp file::" + tempDestFile.getName());
        }
        // 256K memory buffer
        ByteBuffer byteBuffer = ByteBuffer.allocate(256 * 1024);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel input = null;
        FileChannel output = null;
        boolean destFileExitsBeforeStartCopy;
        try {
            try {
                fis = new FileInputStream(srcFile);
                fos = new FileOutputStream(destFileToSave);
                input = fis.getChannel();
                output = fos.getChannel();
                long size = input.size();
                long pos = 0;
                long count;
                // Set the first time the position passes Integer.MAX_VALUE, so the output is
                // forced to disk once before the copy switches from transferFrom to the buffered
                // read/write branch.
                boolean forceDone = false;
                boolean hasByteCountZeroIssue = false;
                while (pos < size) {
                    // Each transfer is capped at 4096 bytes: a 10000-byte source is copied as
                    // 4096, 4096 and 1808.
                    count = size - pos > 4096 ? 4096 : size - pos;
                    long bytesCopied = 0;
                    try {
                        // Use transferFrom while the position fits in an int
                        if (pos <= Integer.MAX_VALUE) {
                             // transferFrom writes at pos and reads from the input's current
                             // position, which advances by the bytes moved, so the source and
                             // destination positions stay aligned across chunks.
                             bytesCopied = output.transferFrom(input, pos, count);
                        } else {
                            // 文件大于2G的时候要特殊处理
                            if (!forceDone) {
                                output.force(true);
                                forceDone = true;
                            }

                            // Beyond 2 GB the copy uses a positional read into the 256 KB buffer,
                            // then a positional write. compact() carries any bytes that were not
                            // written into the next round. The 4096-byte count is not applied on
                            // this branch.
                            input.read(byteBuffer, pos);
                            byteBuffer.flip();
                            bytesCopied = output.write(byteBuffer, pos);
                            output.force(true);
                            byteBuffer.compact();
                        }
                    } catch (ClosedByInterruptException e) {
                        // 当中断Thread时，捕获到此异常后，文件的FileChannel会被自动关闭
                        // 这里让他自己关闭，只是删除目标文件
                        gDebug.d("Cancel copy by interrupt");
                        if (destFileToSave.exists()) {
                            // Cleanup goes through delete(), so observers also get delete events
                            // for the partly written file.
                            delete(destFileToSave);
                        }
                        break;
                    } catch (Exception e) {
                        // An IllegalArgumentException is wrapped as an IOException after the
                        // partial file is removed. Any other exception is rethrown unchanged, and
                        // the outer catch then deletes the partial file.
                        if (e instanceof IllegalArgumentException) {
                            if (destFileToSave.exists()) {
                                delete(destFileToSave);
                            }
                            throw new IOException(e);
                        } else {
                            throw e;
                        }
                    }
                    // pos advances by the bytes actually moved, which can be fewer than count, so
                    // the next chunk resumes exactly where this one ended.
                    pos += bytesCopied;

                    // A zero count means the source ended early (it shrank during the copy), so the
                    // loop stops and the check below compares what was written with the source.
                    if (bytesCopied <= 0) {
                        if (!hasByteCountZeroIssue) {
                            gDebug.e("hasByteCountZeroIssue");
                        }
                        hasByteCountZeroIssue = true;
                        break;
                    }
                }

                // flush before close channels
                fos.flush();
                // sync() asks the system to push the written data to the storage device before the
                // file is closed and then read back for checking.
                fos.getFD().sync();

                // close channels
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }

                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }

                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }

                if (hasByteCountZeroIssue) {
                    gDebug.e("hasByteCountZeroIssue");
                }
            } catch (Exception e) {
                // 复制出错时删除目标文件
                if (destFileToSave.exists()) {
                    delete(destFileToSave);
                }
                throw e;
            }

            // The copy is checked with contentEqualsRoughly. A copy cut short, for example by an
            // interrupt or a zero-byte transfer, fails on the length comparison, and the written
            // file is deleted.
            if (contentEqualsRoughly(srcFile, destFileToSave)) {
                // do nothing
            } else {
                delete(destFileToSave);
                throw new IOException("targetFile is not content equal with srcFile");
            }

            // 将复制的临时文件改名为目标文件
            File backupFile = null;
            // An existing destination is first renamed to "<path>-<uuid>" so that it can be put
            // back if moving the temporary copy into place fails. These renames go through
            // renameTo and so also notify move observers.
            if (tempDestFile != null) {
                if (destFile.exists()) {
                    // Rename destFile to backup file
                    File file = new File(destFile.getPath() + "-" + UUID.randomUUID().toString());
                    renameTo(destFile, file);
                    backupFile = file;
                }
            }

            if (tempDestFile != null) {
                // If the temporary copy cannot take the destination's name, it is deleted, the
                // backup is renamed back and an IOException is thrown. On success the backup is
                // deleted.
                if (!renameTo(tempDestFile, destFile)) {
                    // Rename failed
                    // Delete temp file
                    if (tempDestFile.exists()) {
                        delete(tempDestFile);
                    }

                    // Recover the backup file to original name
                    if (null != backupFile && backupFile.exists()) {
                        renameTo(backupFile, destFile);
                    }
                    throw new IOException("Rename tempDestFile to destFile failed");
                } else {
                    // Rename sucess, delete the backup file
                    if (null != backupFile && backupFile.exists()) {
                        delete(backupFile);
                    }
                }
            }

            // Copy last modified time
            if (notifyJustFileToMediaStore) {
                long srcLastModifiedTime = srcFile.lastModified();
                if (srcLastModifiedTime > 0) {
                    if (!destFile.setLastModified(srcLastModifiedTime)) {
                        gDebug.e("Fail to set last modified time");
                    }
                }
            }

            // Execute after copy callback
            reportAfterFileCopy(srcFile, destFile);

            destFileExitsBeforeStartCopy = false;
        } finally {
            // Repeats the closes so that the channels and streams are released on every path that
            // skips the in-try closes, such as a failure before them.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
        return destFileExitsBeforeStartCopy;
    }

    public static boolean saveToFile(String text, File destFile, boolean append) throws IOException {
        // Null text returns false without touching the disk; otherwise the parent directory is
        // created if needed, and failure to create it throws.
        if (text == null) {
            return false;
        }

        // getBytes() uses the platform default charset. The bytes are copied in 4096-byte chunks,
        // so 5000 bytes are written as 4096 plus 904. With append false the file is truncated
        // first.
        InputStream content = new ByteArrayInputStream(text.getBytes());

        if (!ensureParentDirectoryOfFile(destFile)) {
            throw new IOException("EnsureParentDirectoryOfFile failed, path: " + destFile);
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destFile, append);
            byte[] buf = new byte[4096];
            int readBytes;
            while ((readBytes = content.read(buf)) != -1) {
                out.write(buf, 0, readBytes);
            }
            out.flush();
            // Flushes and syncs before closing, so a true return follows the data being handed to
            // the device.
            out.getFD().sync();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return true;
    }

    public static void copyFolder(File src, File dest, boolean notifyJustFileToMediaStore, boolean ignoreExistingDestFile) throws IOException {
        // A missing source is skipped silently rather than reported.
        if (!src.exists()) {
            return;
        }

        boolean isFile = src.isFile();
        if (isFile) {
            copyFile(src, dest, notifyJustFileToMediaStore, ignoreExistingDestFile);
        } else {
            // listFiles returns null on an I/O error or for a non-directory, and an empty array
            // for an empty folder. In both cases nothing is written, so an empty source folder
            // produces no destination folder, because folders are created only as parents inside
            // copyFile.
            File[] subFiles = src.listFiles();
            if (subFiles != null && subFiles.length > 0) {
                for (File sub : subFiles) {
                    // Child paths are joined with "/" and each subfolder recurses. The first
                    // exception stops the walk and leaves the files copied so far in place.
                    File destFile = new File(dest + "/" + sub.getName());
                    boolean subIsFile = sub.isFile();
                    if (subIsFile) {
                        copyFile(sub, destFile, notifyJustFileToMediaStore, ignoreExistingDestFile);
                    } else {
                        copyFolder(sub, destFile, notifyJustFileToMediaStore, ignoreExistingDestFile);
                    }
                }
            }
        }
    }

    /**
     * 删除文件
     */
    public static boolean delete(File file) {
        // Execute before delete callback
        reportBeforeFileDelete(file);

        // The before-callback fires whether or not the deletion works; the after-callback only
        // when File.delete returns true. File.delete removes only files and empty directories.
        boolean success = file.delete();

        // Execute after delete callback
        if (success) {
            reportAfterFileDelete(file);
        }

        return success;
    }

    public static boolean deleteRecursively(File file) {
        gDebug.d("==> deleteRecursively: " + file);

        // A path that does not exist counts as already deleted and returns true.
        if (!file.exists()) {
            return true;
        }

        // 删除文件夹里的文件
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null && children.length > 0) {
                for (File subFile : children) {
                    // Files are deleted inline with the same before/after callbacks as delete();
                    // subdirectories recurse. The first failure returns false at once, leaving
                    // later entries in place and earlier ones gone.
                    if (subFile.isFile()) {
                        // Execute before delete callback
                        reportBeforeFileDelete(subFile);

                        if (!subFile.delete()) {
                            gDebug.e("Fail to delete file, path: " + subFile.getAbsolutePath());
                            return false;
                        }

                        // Execute after delete callback
                        reportAfterFileDelete(subFile);
                    } else {
                        if (!deleteRecursively(subFile)) {
                            return false;
                        }
                    }
                }
            }
        }

        // 删除本身
        // Execute before delete callback
        reportBeforeFileDelete(file);

        // The directory itself is removed last, after its children, because File.delete fails on a
        // non-empty directory.
        boolean success = file.delete();
        if (success) {
            // Execute after delete callback
            reportAfterFileDelete(file);
        } else {
            gDebug.e("Fail to delete file, path: " + file.getAbsolutePath());
        }

        return success;
    }

    public static boolean renameTo(File srcFile, File destFile) {
        // Execute before move callback
        reportBeforeFileMove(srcFile, destFile);

        // File.renameTo can fail, for example across file systems. The before-callback always
        // runs, but the after-callback runs only when the rename succeeds.
        boolean success = srcFile.renameTo(destFile);

        // Execute after move callback
        if (success) {
            reportAfterFileMove(srcFile, destFile);
        }

        return success;
    }

    public static boolean moveFile(File srcFile, File destFile, boolean copyAndDeleteIfRenameFileFails) throws IOException {
        if (srcFile == null) {
            throw new NullPointerException("Source file must not be null");
        }
        if (destFile == null) {
            throw new NullPointerException("Destination file must not be null");
        }
        gDebug.event("Move file,  " + srcFile.getAbsolutePath() + " -> " + destFile.getAbsolutePath());
        // Unlike copyFile, an existing destination is always rejected, so the fallback copy below
        // never has to overwrite.
        if (!srcFile.exists()) {
            throw new FileNotFoundException(srcFile.getAbsolutePath() + " doesn't exist");
        }
        if (destFile.exists()) {
            throw new IOException("Dest file already exists, path: " + destFile.getAbsolutePath());
        }
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException("Src and dest are the same, src: " + srcFile.getAbsolutePath()
                    + ", dest: " + destFile.getAbsolutePath());
        }

        // 目标文件夹不存在时，需要创建
        File destDir = destFile.getParentFile();
        if (destDir != null && (!destDir.exists() && !destDir.mkdirs())) {
            throw new IOException("Fail to create directory, path: " + destDir.getAbsolutePath());
        }

        // 确保目标文件所在目录存在
        if (!ensureParentDirectoryOfFile(destFile)) {
            throw new IOException("Failed to ensure the parent directory of the file:" + destFile);
        }

        boolean needDeleteSrc = false;
        // A plain rename is tried first because it needs no data copy when the source and
        // destination share a file system.
        boolean renameSucc = renameTo(srcFile, destFile);

        // Try to move file by content copy
        if (!renameSucc) {
            gDebug.d("Rename in normal way failed.");

            // Only when the flag is set does a failed rename fall back to copying (copyFile for a
            // file, copyFolder otherwise) and then deleteRecursively on the source. Without the
            // flag, a failed rename leaves the destination missing, and the check below throws.
            if (copyAndDeleteIfRenameFileFails) {
                gDebug.d("Copy file");
                if (srcFile.isFile()) {
                    copyFile(srcFile, destFile, true, false);
                } else {
                    copyFolder(srcFile, destFile, true, false);
                }
                needDeleteSrc = true;
                deleteRecursively(srcFile);
            }
        }

        if (!destFile.exists()) {
            throw new IOException("Rename " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath() + " failed.");
        } else {
            // This second delete runs only after the copy fallback and only if the source still
            // exists, for example when deleteRecursively stopped early. A single file is removed
            // only if it still roughly matches the destination.
            if (needDeleteSrc && srcFile.exists() && contentEqualsRoughly(srcFile, destFile)) {
                gDebug.d("Delete source file:" + srcFile);
                delete(srcFile);
            }
        }

        return false;
    }

    public static int precheck4ContentEquals(File file1, File file2) throws IOException {
        // Returns a three-way result: 0 when the lengths differ (not equal), 1 when both paths
        // resolve to the same canonical file (equal), and -1 when content must still be compared.
        // Example: "a/../b.txt" against "b.txt" gives equal lengths and equal canonical files, so
        // the result is 1.
        if (file1 == null) {
            throw new NullPointerException("File1 must not be null");
        }
        if (file2 == null) {
            throw new NullPointerException("File2 must not be null");
        }
        if (!file1.exists()) {
            throw new FileNotFoundException(file1 + " is not found");
        }
        if (!file2.exists()) {
            throw new FileNotFoundException(file2 + " is not found");
        }
        if (file1.isDirectory() || file2.isDirectory()) {
            throw new IOException("Can't compare directories, only files");
        }
        if (file1.length() != file2.length()) {
            gDebug.d("length not equal, file1:" + file1.length() + ", file2:" + file2.length());
            return 0;
        }
        // 同一个文件
        if (file1.getCanonicalFile().equals(file2.getCanonicalFile())) {
            return 1;
        }
        return -1;
    }

    /**
     * 确保文件所在目录存在，不存在则创建
     *
     * @param file 文件
     * @return 所在目录存在返回true，否则false
     */
    public static boolean ensureParentDirectoryOfFile(File file) {
        // A null file, or a bare relative name such as "a.txt" that has no parent, returns false.
        // copyFile and moveFile then throw for such a destination.
        if (file == null) {
            return false;
        }

        File parentDir = file.getParentFile();
        if (parentDir == null) {
            return false;
        }

        if (parentDir.exists() && parentDir.isDirectory()) {
            return true;
        }

        // If the parent path exists as a regular file, isDirectory is false and mkdirs fails, so
        // false is returned.
        boolean ret = parentDir.isDirectory() || parentDir.mkdirs();
        if (!ret) {
            return false;
        }

        return true;
    }

    /**
     * 将Mimetype还原为扩展名
     */
    public static String getExtensionFromMimeType(String mimeType) {
        // Mapping is case-sensitive and keys on the "image/" or "video/" prefix. Unknown image
        // subtypes give ".jpg", unknown video subtypes give ".mp4", and any other type, such as
        // "audio/mpeg" or "IMAGE/PNG", returns null.
        if (mimeType == null) {
            return null;
        }

        if (mimeType.startsWith("image/")) {
            if (mimeType.endsWith("/jpeg")) {
                return ".jpg";
            } else if (mimeType.equals("image/png")) {
                return ".png";
            } else if (mimeType.equals("image/gif")) {
                return ".gif";
            } else if (mimeType.equals("image/webp")) {
                return ".webp";
            }

            return ".jpg";
        } else if (mimeType.startsWith("video/")) {
            if (mimeType.equals("video/mp4")) {
                return ".mp4";
            } else if (mimeType.equals("video/rmvb")) {
                return ".rmvb";
            } else if (mimeType.equals("video/flv")) {
                return ".flv";
            } else if (mimeType.equals("video/quicktime")) {
                return ".mov";
            }

            return ".mp4";
        }
        return null;
    }

    public static String getMimeType(String fileName) {
        // The lookup runs in three steps: the JDK's URLConnection file-name map, then Android's
        // MimeTypeMap by extension, then the three local extension sets, which give a wildcard
        // type. null is returned when none of them matches.
        String mimeType = null;

        try {
            // getContentTypeFor may throw, so catch it
            mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        } catch (Exception e) {
            gDebug.w(e);
        }

        if (mimeType == null) {
            String extension = null;
            if (fileName != null) {
                int dotIndex = fileName.lastIndexOf('.');
                // An extension is taken only when the last dot is not the first character, not the
                // last character, and not directly after '/'. So ".bashrc" and "dir/.hidden" give
                // no extension, while "a.MP4" gives "mp4".
                if (dotIndex > 0 && dotIndex < (fileName.length() - 1) && fileName.charAt(dotIndex - 1) != '/') {
                    try {
                        extension = fileName.substring(dotIndex + 1).toLowerCase(Locale.getDefault());
                    } catch (Exception e) {
                        throw new Error(e.getMessage() + ", File Path:" + fileName, e);
                    }
                }
            }

            if (!TextUtils.isEmpty(extension)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType == null) {
                    if (!TextUtils.isEmpty(extension) && HASH_SET_FILE_EXTENSION_VIDEO.contains(extension.toLowerCase(Locale.getDefault()))) {
                        return "video/*";
                    } else if (!TextUtils.isEmpty(extension) && HASH_SET_FILE_EXTENSION_IMAGE.contains(extension.toLowerCase(Locale.getDefault()))) {
                        return "image/*";
                    } else if (!TextUtils.isEmpty(extension) && HASH_SET_FILE_EXTENSION_AUDIO.contains(extension.toLowerCase(Locale.getDefault()))) {
                        return "audio/*";
                    }
                }
            }
        }
        return mimeType;
    }

    /**
     * These sets are public and mutable and are read by getMimeType. Entries must be lowercase,
     * because the extension is lowercased before the lookup.
     */
    public static Set<String> HASH_SET_FILE_EXTENSION_IMAGE = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "raw"));
    public static Set<String> HASH_SET_FILE_EXTENSION_VIDEO = new HashSet<>(Arrays.asList("rm", "rmvb", "wmv", "mkv", "flv", "avi", "3g2", "3gp", "3gpp", "asx", "m4v", "mov", "mp4", "srt", "swf", "vob", "asf", "mpg", "m3u8"));
    public static Set<String> HASH_SET_FILE_EXTENSION_AUDIO = new HashSet<>(Arrays.asList("ogg", "mp3", "wav", "wma", "gsm", "au", "amr"));


    /**
     * A path that does not exist leaves availableSize at 0, so copyFile's space check then fails
     * for any non-empty source. Otherwise File.getUsableSpace reports the bytes available to this
     * process on that volume.
     */
    @SuppressLint("NewApi")
    public static StorageInfo getStorageInfo(String path) {
        StorageInfo storageInfo = new StorageInfo();
        File file = new File(path);
        if (!file.exists()) {
            return storageInfo;
        }

        storageInfo.availableSize = file.getUsableSpace();
        return storageInfo;
    }

    public static String getFileNameFromUrl(String url) {
        String decodedUrl = url;
        // Remove URL Param
        int index = decodedUrl.indexOf("?");
        if (index > 0) {
            decodedUrl = decodedUrl.substring(0, index);
        }

        index = decodedUrl.lastIndexOf("/");
        if (index < 0 || index >= decodedUrl.length() - 1) {
            return String.valueOf(System.currentTimeMillis());
        }

        String name = decodedUrl.substring(index + 1);
        try {
            String decodeName = URLDecoder.decode(name, "UTF-8");
            index = decodeName.indexOf(".");
            int exclamationIndex = decodeName.indexOf("!");
            // The name is cut at the first '!' only when a dot comes before it, so a suffix after
            // the extension is removed while a name like "a!b.jpg" is kept whole.
            if (index > 0 && exclamationIndex > 0 && index < exclamationIndex) {
                decodeName = decodeName.substring(0, exclamationIndex);
            }

            // "[\\|/|:|*|?|"|<|>|\\]" 都替换为 "_"
            decodeName = decodeName.replaceAll("[\\|/|:|*|?|\"|<|>|\\|]", "_");
            return decodeName;
        } catch (UnsupportedEncodingException e) {
            //do nothing. 正常来说，不会出现
        } catch (IllegalArgumentException e) {
            //do nothing. IllegalArgumentException: URLDecoder: Incomplete trailing escape (%) pattern 异常
        }
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * 文件已存在时，返回一个带序号的新文件
     *
     * @param file        待重命名的文件或文件夹
     * @return 新的可用的文件或文件夹
     */
    public static File getNewNameIfExists(File file) {
        // A path that does not exist is returned as is. Otherwise the extension after the last dot
        // is split off, a trailing "_<digits>" on the base is removed, and "_1", "_2" and so on
        // are added until a free name turns up. Example: with "photo_3.jpg" taken, the first
        // candidate is "photo_1.jpg".
        if (!file.exists()) {
            return file;
        }

        String name = file.getName();
        int count = 0;
        Pattern pattern = Pattern.compile("^(.*)_\\d+$");
        do {
            count++;
            String ext = "";
            String temp = name;

            int index = name.lastIndexOf(".");
            // A dot at index 0 is not treated as an extension, so ".bashrc" becomes ".bashrc_1".
            if (index > 0) {
                ext = name.substring(index);
                temp = name.substring(0, index);
            }

            Matcher matcher = pattern.matcher(temp);
            if (matcher.matches()) {
                temp = matcher.group(1);
            }

            temp = temp + "_" + count + ext;
            // Each try is rebuilt from the original name, not from the previous candidate, so the
            // suffix never builds up into something like "_1_2".
            file = new File(file.getParent(), temp);
        } while (file.exists());

        return file;
    }

    public static class StorageInfo {
        /**
         * Free bytes at a path, as set by getStorageInfo; left at 0 when the path does not exist.
         */
        public long availableSize;
    }

    /**
     * Callbacks around file moves, copies and deletes.
     */
    public interface FileAction {
        /**
         * Callbacks run on the caller's thread, in list order. An exception thrown by an observer
         * propagates out of the file operation that triggered it.
         */
        void onBeforeMove(File srcFile, File destFile);
        void onAfterMove(File srcFile, File destFile);

        void onBeforeCopy(File srcFile, File destFile);
        void onAfterCopy(File srcFile, File destFile);

        void onBeforeDelete(File file);
        void onAfterDelete(File file);
    }

    /**
     * Each report method notifies every registered observer in insertion order; this one runs only
     * after a copy has been checked and moved into place.
     */
    public static void reportAfterFileCopy(File srcFile, File destFile) {
        for (FileAction observer : gFileActionObservers) {
            observer.onAfterCopy(srcFile, destFile);
        }
    }

    public static void reportAfterFileDelete(File file) {
        for (FileAction observer : gFileActionObservers) {
            observer.onAfterDelete(file);
        }
    }

    public static void reportAfterFileMove(File srcFile, File destFile) {
        for (FileAction observer : gFileActionObservers) {
            observer.onAfterMove(srcFile, destFile);
        }
    }

    public static void reportBeforeFileCopy(File srcFile, File destFile) {
        for (FileAction observer : gFileActionObservers) {
            observer.onBeforeCopy(srcFile, destFile);
        }
    }

    public static void reportBeforeFileDelete(File file) {
        for (FileAction observer : gFileActionObservers) {
            observer.onBeforeDelete(file);
        }
    }

    public static void reportBeforeFileMove(File srcFile, File destFile) {
        for (FileAction observer : gFileActionObservers) {
            observer.onBeforeMove(srcFile, destFile);
        }
    }

    /**
     * Observers are added and removed directly on this plain list. They must not change it from
     * inside a callback, because the report loops use its iterator, which then throws
     * ConcurrentModificationException.
     */
    public static List<FileAction> gFileActionObservers = new ArrayList<>();
}
