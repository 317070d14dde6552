/*
 * Tests VideoManager against the Video rows stored through EntityDao. Before each test, the
 * DaoManager and VideoManager singletons are cleared, and load() then builds the manager and waits
 * until it reports isLoaded. The tests check that rows whose file no longer exists are dropped
 * from both the list and the database. They also check that a rename keeps the extension and
 * updates the stored path, and that deleting an entry whose file is already gone returns false and
 * keeps it.
 */
package com.solvavan.nowatermark.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.dao.DaoManager;
import com.solvavan.nowatermark.dao.Video;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class VideoManagerTest extends TestSupport {
    private EntityDao<Video> dao;
    private File dir;

    @Before
    public void freshDatabase() throws Exception {
        ReflectionHelpers.setStaticField(DaoManager.class, "instance", null);
        ReflectionHelpers.setStaticField(VideoManager.class, "instance", null);
        // Rows inserted through this dao before load() form the manager's starting data.
        dao = new EntityDao<>(App.instance);
        dir = App.instance.getOutputDirectory();
    }

    private VideoManager load() throws Exception {
        VideoManager manager = VideoManager.getInstance();
        TestSupport.waitFor(manager::isLoaded);
        return manager;
    }

    @Test
    public void rowsWhoseFileIsGoneAreDropped() throws Exception {
        File kept = TestSupport.video(dir, "kept.mp4", 1, 160, 120);
        dao.insert(new Video(null, kept.getPath(), kept.lastModified(), 1000));
        // This row names a file that was never created.
        dao.insert(new Video(null, new File(dir, "gone.mp4").getPath(), 0, 1000));
        VideoManager manager = load();
        assertEquals(1, manager.getCount());
        assertEquals("kept.mp4", manager.getFile(0).getFileName());
        // The manager drops the row in the background, so the test waits for the table to shrink
        // to one row.
        TestSupport.waitFor(() -> dao.loadAll(Video.class).size() == 1);
    }

    @Test
    public void renameKeepsTheExtensionAndAFailedDeleteChangesNothing() throws Exception {
        VideoManager manager = load();
        VideoManager.VideoFile file = manager.addFile(TestSupport.video(dir, "clip.mp4", 1, 160, 120));
        // The name is given without an extension and ".mp4" is kept.
        assertTrue(manager.rename(file, "beach"));
        File renamed = new File(dir, "beach.mp4");
        assertTrue(renamed.exists());
        assertEquals("beach.mp4", file.getFileName());
        // The stored row is updated later, so the test waits for a row with the new path.
        TestSupport.waitFor(() -> dao.loadAll(Video.class).stream()
                .anyMatch(row -> row.getPath().equals(renamed.getPath())));

        // The file is removed outside the manager, so deleteFile fails and the entry stays.
        renamed.delete();
        assertFalse(manager.deleteFile(0));
        assertEquals(1, manager.getCount());
    }
}
