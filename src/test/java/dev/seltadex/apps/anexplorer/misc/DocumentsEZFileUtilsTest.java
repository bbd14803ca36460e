/*
 * Exercises EZFileUtils and the DebugUtils document calls on real files in emulated storage:
 * deleting, moving to and restoring from the recycle bin, copying into folders that can't be
 * written, and zipping and unzipping. The asserts show the bin layout: a batch folder named by the
 * id passed in, holding the item's original parent path and then an ez_recycle folder with the
 * file. A restore handles one item per call and leaves an item in the bin while its old name is
 * taken. Zip checks cover leading slashes in entry names, numbered free names on extraction and
 * archives made by other tools.
 */
package dev.seltadex.apps.anexplorer.misc;

import android.app.Application;
import android.content.ContentResolver;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.welvelix.common.util.DebugUtils;
import com.welvelix.common.util.NavUtils;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentsEZFileUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final File base = new File(Environment.getExternalStorageDirectory(), "files");

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private DocumentInfo doc(File file) throws IOException {
        return DocumentInfo.fromFile(app, resolver, file);
    }

    @Test
    public void deleteDocumentAndMoveToRecycleBin() throws Exception {
        File folder = write(new File(base, "old/x/y.txt"), "Y").getParentFile();
        // The folder still holds x/y.txt, so deleteDocument removes a folder together with its
        // contents.
        assertTrue(DebugUtils.deleteDocument(resolver, doc(folder).derivedUri));
        assertFalse(folder.exists());

        // An item already in the bin is not put there again
        File recycled = write(new File(NavUtils.getRecycleBinPath(app), "1700000000000/ez_recycle/r.txt"), "R");
        // The file already sits inside the bin folder, so the call returns false and the file
        // stays where it is.
        assertFalse(EZFileUtils.moveFileToRecycleBin(app, doc(recycled), "1700000000001"));
        assertTrue(recycled.exists());
    }

    @Test
    public void restoreFromRecycleBin() throws Exception {
        File a = write(new File(base, "bin/a.txt"), "A");
        assertTrue(EZFileUtils.moveFileToRecycleBin(app, doc(a), "1"));
        File item = new File(NavUtils.getRecycleBinPath(app), "1");
        // Its name taken again meanwhile: the file stays in the bin
        write(a, "new");
        // a.txt exists again, so this restore leaves the new file alone and the old copy stays in
        // the batch folder.
        EZFileUtils.moveRecycleBinToFile(app, doc(item));
        assertEquals("new", read(a));
        assertEquals("A", read(new File(item, a.getParent() + "/ez_recycle/a.txt")));
        a.delete();
        // With the name free, the same call restores the file and, since the batch is now empty,
        // removes the batch folder.
        EZFileUtils.moveRecycleBinToFile(app, doc(item));
        assertEquals("A", read(a));
        assertFalse(item.exists());

        // Two files deleted at once come back one by one
        File b = write(new File(base, "bin/b.txt"), "B");
        File c = write(new File(base, "bin/c.txt"), "C");
        // Both use id "2", so they share one batch folder.
        assertTrue(EZFileUtils.moveFileToRecycleBin(app, doc(b), "2") && EZFileUtils.moveFileToRecycleBin(app, doc(c), "2"));
        File batch = new File(NavUtils.getRecycleBinPath(app), "2");
        EZFileUtils.moveRecycleBinToFile(app, doc(batch));
        // The first restore brings back only one of the two, so the batch folder is still there.
        assertTrue(batch.exists());
        EZFileUtils.moveRecycleBinToFile(app, doc(batch));
        // Concatenated, so the check doesn't depend on which file came back first.
        assertEquals("B" + "C", read(b) + read(c));
        assertFalse(batch.exists());
    }

    @Test
    public void copiesIntoAFolderThatCantBeWrittenFail() throws Exception {
        File source = write(new File(base, "src/s.txt"), "S");
        File locked = new File(base, "locked");
        locked.mkdirs();
        // Created and deleted before the lock, which gives a DocumentFile for a folder that no
        // longer exists.
        DocumentFile gone = DocumentFile.fromFile(locked).createDirectory("gone");
        gone.delete();
        // chattr: the tests run as root
        assertEquals(0, new ProcessBuilder("chattr", "+i", locked.getPath()).start().waitFor());
        try {
            // chattr +i makes the folder immutable, so neither the copy of s.txt nor the move of
            // src can create anything in it, and both must return false.
            assertFalse(EZFileUtils.copyDocument(app, DocumentFile.fromFile(source), DocumentFile.fromFile(locked)));
            assertFalse(EZFileUtils.moveDocument(app, DocumentFile.fromFile(source.getParentFile()), DocumentFile.fromFile(locked)));
            // A folder gone since it was picked can't be made again
            assertFalse(EZFileUtils.copy(app, new FileInputStream(source), "text/plain", "s", gone));
        } finally {
            // Clears the flag even when an assertion fails, so the folder can still be deleted and
            // reused later.
            new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
        }
    }

    private static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            // Collections.list turns the ZipFile's Enumeration into a list; names come back in
            // archive order and the caller sorts them.
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void compressIntoTheFolderAndExtractBesideTheZip() throws Exception {
        File folder = new File(base, "zip");
        File a = write(new File(folder, "a.txt"), "A");
        File docs = write(new File(folder, "Docs/c.txt"), "C").getParentFile();
        new File(docs, "empty").mkdirs();

        // The zip is named after the first selected item, giving a.txt.zip, and is written into
        // the parent folder. Entry names start with a slash, and an empty folder is stored as its
        // own entry ending in a slash.
        assertTrue(DebugUtils.compressDocument(resolver, doc(folder).derivedUri,
                new ArrayList<>(Arrays.asList(doc(a).documentId, doc(docs).documentId))));
        File zip = new File(folder, "a.txt.zip");
        List<String> names = entries(zip);
        java.util.Collections.sort(names);
        assertEquals(Arrays.asList("/Docs/c.txt", "/Docs/empty/", "/a.txt"), names);

        // A top-level file comes out as a file with a free name, a folder as a folder with a free name
        assertTrue(DebugUtils.uncompressDocument(resolver, doc(zip).derivedUri));
        // a.txt and Docs still exist, so extraction gives a(0).txt, with the suffix placed before
        // the extension, and Docs(0).
        assertEquals("A", read(new File(folder, "a(0).txt")));
        assertEquals("C", read(new File(folder, "Docs(0)/c.txt")));
        assertTrue(new File(folder, "Docs(0)/empty").isDirectory());

        // An archive from another tool: a folder first, then a top-level file without a leading
        // slash, then a second top-level folder, which comes out as a folder of its own
        File other = new File(folder, "other.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(other))) {
            out.putNextEntry(new ZipEntry("Photos/p.jpg"));
            out.write("P".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("R".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Docs/d.txt"));
            out.write("D".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("v1.2/n.txt"));
            out.write("N".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(DebugUtils.uncompressDocument(resolver, doc(other).derivedUri));
        // Photos and readme.txt are free names, so they come out unchanged.
        assertEquals("P", read(new File(folder, "Photos/p.jpg")));
        assertEquals("R", read(new File(folder, "readme.txt")));
        // Docs and Docs(0) already exist, so this top-level folder becomes Docs(1).
        assertEquals("D", read(new File(folder, "Docs(1)/d.txt")));
        // The dot in v1.2 is kept as part of the folder name; no suffix is added and it isn't
        // split off like an extension.
        assertEquals("N", read(new File(folder, "v1.2/n.txt")));
        // Joins a new top-level folder name with an entry name: readme.txt under Docs(2) gives
        // Docs(2)/readme.txt.
        assertEquals("Docs(2)/readme.txt", EZFileUtils.getNewChildPathByNewRootDirectoryName("Docs(2)", new ZipEntry("readme.txt")));
    }
}
