/*
 * Pins down FileUtils helpers on real temporary folders: findFiles with an extension and a depth
 * limit, getExtension, and copyFile with its three boolean switches. The copy tests show that with
 * the first two switches set an existing target is overwritten and the source removed after the
 * copy, and that the third switch is needed for a folder. A copy that fails leaves the source in
 * place.
 */
package com.solvavan.nowatermark.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavan.nowatermark.TestSupport;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileUtilsTest extends TestSupport {
    @Test
    public void findFilesStopsAtTheDepth() throws Exception {
        File root = Files.createTempDirectory("find").toFile();
        new File(root, "a/b").mkdirs();
        new File(root, "top.MP4").createNewFile();
        new File(root, "note.txt").createNewFile();
        new File(root, "a/one.mp4").createNewFile();
        new File(root, "a/b/two.mp4").createNewFile();
        // Depth 0 searches the root only and the extension match ignores case, so top.MP4 counts
        // and note.txt does not; depth 1 adds a/one.mp4 and depth 2 reaches a/b/two.mp4, three in
        // all.
        assertEquals(List.of("top.MP4"), find(root, 0));
        assertEquals(List.of("one.mp4", "top.MP4"), find(root, 1));
        assertEquals(3, find(root, 2).size());
    }

    /**
     * Turns the found paths into bare file names sorted in natural order, so the checks depend
     * neither on listing order nor on the temp path.
     */
    private static List<String> find(File root, int depth) {
        ArrayList<String> files = new ArrayList<>();
        FileUtils.findFiles(root.getPath(), ".mp4", depth, files);
        List<String> names = new ArrayList<>();
        files.forEach(path -> names.add(new File(path).getName()));
        names.sort(null);
        return names;
    }

    @Test
    public void extensionIsTheLastLowercased() {
        assertEquals(".mp4", FileUtils.getExtension("a.b.MP4"));
        assertEquals("", FileUtils.getExtension("noext"));
    }

    @Test
    public void copyKeepsAnExistingTargetUnlessForced() throws Exception {
        File dir = Files.createTempDirectory("copy").toFile();
        File src = new File(dir, "src.txt");
        File target = new File(dir, "target.txt");
        Files.writeString(src.toPath(), "new");
        Files.writeString(target.toPath(), "old");
        // With all switches off an existing target is left untouched and the call reports false.
        assertFalse(FileUtils.copyFile(src.getPath(), target.getPath(), false, false, false));
        assertEquals("old", Files.readString(target.toPath()));
        assertTrue(FileUtils.copyFile(src.getPath(), target.getPath(), true, true, false));
        assertEquals("new", Files.readString(target.toPath()));
        assertFalse(src.exists());
    }

    @Test
    public void moveDeletesTheSourceOnlyAfterACopy() throws Exception {
        File dir = Files.createTempDirectory("move").toFile();
        File src = new File(dir, "src.txt");
        Files.writeString(src.toPath(), "data");
        // a missing target folder, a full disk
        assertFalse(FileUtils.copyFile(src.getPath(), dir + "/none/target.txt", true, true, false));
        // On Linux /dev/full opens for writing but every write fails with no space left, which
        // stands for a full disk.
        assertFalse(FileUtils.copyFile(src.getPath(), "/dev/full", true, true, false));
        assertTrue(src.exists());
        // a folder is moved only when recursive
        File folder = new File(dir, "folder");
        folder.mkdir();
        Files.writeString(new File(folder, "a.txt").toPath(), "a");
        // Without the recursive switch a folder is refused and its content stays; with it the
        // files arrive under moved and the source folder is gone.
        assertFalse(FileUtils.copyFile(folder.getPath(), dir + "/other", true, true, false));
        assertTrue(new File(folder, "a.txt").exists());
        assertTrue(FileUtils.copyFile(folder.getPath(), dir + "/moved", true, true, true));
        assertEquals("a", Files.readString(new File(dir, "moved/a.txt").toPath()));
        assertFalse(folder.exists());
    }
}
