/*
 * Tests how VideoListManager gathers videos into folders and how it filters and sorts them.
 * Robolectric has no media index, so MediaIndex stands in for the one behind MediaStore.AUTHORITY
 * and answers queries with the paths in mediaRows. scan() clears the singleton and waits for a
 * fresh scan to reach the expected folder and video counts. One test mixes an indexed file in
 * external storage, a zero-length file and an indexed file elsewhere, and checks the folders built
 * from them. The other checks a case-sensitive title filter and three sort choices.
 */
package com.solvavan.nowatermark.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.solvavan.nowatermark.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class VideoListManagerTest extends TestSupport {
    /**
     * Static so that the provider instance Robolectric creates reads the rows the test set; the
     * empty default gives a cursor with no rows.
     */
    static String[] mediaRows = {};

    /** The device's media index, which Robolectric lacks. */
    public static class MediaIndex extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One DATA column with one row per path; the projection, selection and order arguments
            // are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA});
            for (String path : mediaRows) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static VideoListManager scan(int folders, int videos) throws Exception {
        // With the instance cleared, getInstance builds a new manager that scans again.
        ReflectionHelpers.setStaticField(VideoListManager.class, "instance", null);
        VideoListManager manager = VideoListManager.getInstance();
        TestSupport.waitFor(() -> manager.getFolderCount() == folders && manager.getCount() == videos);
        return manager;
    }

    @Test
    public void oneFolderPerDirectoryFromIndexAndScan() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File movie = TestSupport.video(new File(root, "Movies"), "a.mp4", 1, 160, 120);
        // A zero-length .mp4 is present but is not counted among the two videos expected below.
        new File(root, "Movies/empty.mp4").createNewFile();
        // This file lies outside external storage, so only the index row points to it.
        File elsewhere = TestSupport.video(Files.createTempDirectory("phone").toFile(), "b.mp4", 1, 160, 120);
        mediaRows = new String[]{movie.getPath(), elsewhere.getPath()};
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        // Three folders for two directories with videos. The loop reads only folders 1 and 2, each
        // with its file count.
        VideoListManager manager = scan(3, 2);
        List<String> names = new ArrayList<>();
        for (int i = 1; i < 3; i++) {
            names.add(manager.getFolder(i).getName() + ":" + manager.getFolder(i).getFiles().size());
        }
        // Movies comes first, then the temporary directory, one file each; empty.mp4 is not among
        // them.
        assertEquals(List.of("Movies:1", elsewhere.getParentFile().getName() + ":1"), names);
    }

    @Test
    public void filterAndSortChoices() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        long now = System.currentTimeMillis();
        // Modification times make b the oldest, c ten seconds newer and a the newest.
        TestSupport.video(dir, "b.mp4", 1, 160, 120).setLastModified(now - 20000);
        TestSupport.video(dir, "c.mp4", 3, 160, 120).setLastModified(now - 10000);
        TestSupport.video(dir, "a.mp4", 2, 160, 120).setLastModified(now);
        VideoListManager manager = scan(2, 3);
        // "b" keeps only title b, while "B" keeps nothing, so the filter matches case-sensitively.
        manager.filter("b");
        assertEquals(List.of("b"), titles(manager));
        manager.filter("B");
        assertEquals(List.of(), titles(manager));
        manager.clearFilter();
        assertEquals(3, manager.getCount());

        // Indexed by sort choice. Choice 1 gives newest modification first (a, c, b), choice 2
        // gives titles ascending (a, b, c), and choice 0 expects b, a, c.
        String[] orders = {"acb", "abc", "bac"};
        // Each choice differs from the one before, and waitFor is needed because the new order
        // shows up after changeSort returns.
        for (int choice : new int[]{1, 2, 0}) {
            manager.changeSort(choice);
            String order = orders[choice];
            TestSupport.waitFor(() -> String.join("", titles(manager)).equals(order));
        }
    }

    /**
     * Lists titles of the items currently visible, so a filter narrows the result; titles carry no
     * extension.
     */
    private static List<String> titles(VideoListManager manager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < manager.getCount(); i++) {
            titles.add(manager.getItem(i).getTitle());
        }
        return titles;
    }
}
