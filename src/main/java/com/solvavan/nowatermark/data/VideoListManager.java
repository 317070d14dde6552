/*
 * Keeps an in-memory catalogue of video files grouped by parent folder. It is filled on a worker
 * thread, first from a MediaStore query and then from a FileUtils.findFiles search of external
 * storage for ".mp4" files. Folder 0 is the all-videos folder, and its list is the videoList
 * object itself, so every item added through addFile appears both there and in its own folder. UI
 * code reads the current folder, or a filtered copy, through getCount and getItem. A single
 * RefreshListener is told when loading, sorting, filtering or folder selection changes what is
 * visible. List changes are guarded by synchronizing on videoList.
 */
package com.solvavan.nowatermark.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.FileUtils;
import com.solvavan.nowatermark.transfer.MessageDispatcher;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class VideoListManager implements MessageDispatcher.MessageCallback {
    private static volatile VideoListManager instance;
    /**
     * Paths already handled. The file scan skips any path the MediaStore pass has recorded, so a
     * file found by both is listed once.
     */
    private HashSet<String> scannedPaths = new HashSet<>();
    private ArrayList<VideoFolder> folders;
    private ArrayList<VideoItem> videoList = new ArrayList<>();
    /**
     * Created on the first filter call. While filtering is true, it holds the matches from the
     * current folder.
     */
    private ArrayList<VideoItem> filteredList;
    /**
     * Maps a directory's absolute path to its index in folders. The index is the size of folders
     * at insertion, and folders are only ever appended, so stored indices stay valid.
     */
    private HashMap<String, Integer> folderIndexByPath = new HashMap<>();
    /**
     * The folder that getCount, getItem, filter and sorting work on. It starts as the all-videos
     * folder at index 0.
     */
    private VideoFolder currentFolder;
    private int currentFolderIndex;
    private boolean loaded;
    private RefreshListener listener;
    private boolean filtering;

    private VideoListManager() {
        folders = new ArrayList<>();
        // The first folder shares the videoList object rather than a copy, so later additions to
        // videoList show up in it directly.
        folders.add(currentFolder = new VideoFolder(AppUtils.getStringById(R.string.all_videos), videoList));
        currentFolderIndex = 0;
        loaded = false;
        // Loading starts as soon as the singleton is created. Message 0 runs the media query and
        // the file scan on the worker.
        MessageDispatcher.sendWorker(this,0);
    }
    
    // 排序类型：1 按日期，2 按名称，3 按大小
    private String applySort(ArrayList<VideoItem> fileList, int type) {
        // Any other type leaves the list in its current order and returns an empty name.
        String name = "";
        if(1 == type) {
            name="by_date";
            sortByDate(fileList);
        }
        else if(2 == type) {
            name = "by_name";
            sortByName(fileList);
        }
        else if(3 == type){
            name = "by_size";
            sortBySize(fileList);
        }
        return name;
    }
    
    private void sortByDate(ArrayList<VideoItem> fileList) {
        Collections.sort(fileList, new Comparator<VideoItem>() {
            @Override
            public int compare(VideoItem o1, VideoItem o2) {
                // Arguments are swapped so that newer files come first.
                return Long.compare(o2.lastModified, o1.lastModified);
            }
        });
    }
    
    private void sortBySize(ArrayList<VideoItem> fileList) {
        Collections.sort(fileList, new Comparator<VideoItem>() {
            @Override
            public int compare(VideoItem o1, VideoItem o2) {
                // Smallest file first.
                return Long.compare(o1.sizeBytes, o2.sizeBytes);
            }
        });
    }
    
    private void sortByName(ArrayList<VideoItem> fileList) {
        // The Collator for the default locale compares titles by language rules rather than raw
        // character codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(fileList, new Comparator<VideoItem>() {
            @Override
            public int compare(VideoItem o1, VideoItem o2) {
                return collator.compare(o1.title, o2.title);
            }
        });
    }
    
    private void addFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        String baseName;
        String name = file.getName();
        // point > 0 keeps a leading dot in the title. For example, ".hidden" keeps the title
        // ".hidden", while "clip.v2.mp4" gets the title "clip.v2".
        int point = name.lastIndexOf(".");
        if (point > 0) {
            baseName = name.substring(0, point);
        } else {
            baseName = name;
        }
        
        VideoItem item = new VideoItem();
        item.path = path;
        item.fileName = file.getName();
        item.sizeBytes = file.length();
        item.lastModified = file.lastModified();
        item.extension = ".mp4";
        item.title = baseName;
        item.durationMs = AppUtils.getVideoDuration(path);
        // Files whose duration reads as 0 are dropped entirely and appear in no folder.
        if(item.durationMs == 0) {
            //不能是0
            return;
        }
        String dirPath = file.getParentFile().getAbsolutePath();
        ArrayList<VideoItem> list;
        // The folder lookup and both list additions happen under the same lock that getCount,
        // getItem and filter use.
        synchronized (videoList) {
            if (folderIndexByPath.containsKey(dirPath)) {
                int index = folderIndexByPath.get(dirPath);
                list = folders.get(index).getFiles();
            } else {
                VideoFolder folder = new VideoFolder(dirPath);
                list = folder.getFiles();
                folderIndexByPath.put(dirPath, folders.size());
                folders.add(folder);
            }
            list.add(item);
            videoList.add(item);
        }
    }

    public static VideoListManager getInstance() {
        if (instance == null) {
            synchronized (VideoListManager.class) {
                if (instance == null) {
                    instance = new VideoListManager();
                }
            }
        }
        return instance;
    }
    
    private void notifyListener() {
        if(this.listener != null) {
            listener.refresh();
        }
    }
    
    private void queryMediaStore() {
        ContentResolver cr = App.instance.getContentResolver();
        Cursor cursor = cr.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                null,
                null, MediaStore.Video.Media.TITLE);
        if (cursor == null) {
            if(cursor != null) cursor.close();
            return;
        }
        try {
            // Each non-empty DATA path is recorded in scannedPaths before addFile runs. Even if
            // addFile rejects the file, the later file scan will not try it again.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                if (!TextUtils.isEmpty(path)) {
                    scannedPaths.add(path);
                    addFile(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
    public VideoItem getItem(int position) {
        // While filtering, a position past the end of the filtered list falls back to the current
        // folder's list.
        ArrayList<VideoItem> list = (filtering && position < filteredList.size()) ? filteredList : currentFolder.getFiles();
        synchronized (videoList) {
            return list.get(position);
        }
    }

    /**
     * The listener is notified only if a filter was active.
     */
    public void clearFilter() {
        if(filteredList != null) {
            filteredList.clear();
        }
        if(filtering) {
            filtering = false;
            notifyListener();
        }
    }
    
    // 消息：0 扫描视频，4 排序，1、2 通知刷新
    @Override
    public void onMessage(int what, int arg1, int arg2, Object obj) {
        // Message 0 notifies once after the MediaStore pass so those results can be shown early.
        // It then sets loaded, runs the file scan and notifies again. Message 4 sorts on the
        // worker and then posts message 2 through sendMain. Messages 1 and 2 only call the
        // listener.
        if(0 == what) {
            queryMediaStore();
            MessageDispatcher.sendMain(this, 1);
            this.loaded = true;
            scanFiles();
            MessageDispatcher.sendMain(this, 1);
        }else if(4 == what) {
            // Only the current folder's list is re-sorted; other folders keep their order.
            ArrayList<VideoItem> allVideos = currentFolder.getFiles();
            synchronized (videoList) {
                applySort(allVideos, arg1);
            }
            MessageDispatcher.sendMain(this, 2);
        } else if(1 == what) {
            notifyListener();
        } else if(2 == what) {
            notifyListener();
        }
    }

    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Inserts at the front of the all-videos list only. The item is not added to any per-folder
     * list and its path is not recorded in scannedPaths.
     */
    public void addRecordedVideo(VideoManager.VideoFile videoFile) {
        VideoItem item = new VideoItem();
        item.path = videoFile.video.getPath();
        item.fileName = videoFile.fileName;
        item.sizeBytes = videoFile.size;
        item.lastModified = videoFile.video.getLast();
        item.extension = videoFile.extension;
        item.title = videoFile.baseName;
        item.durationMs = videoFile.video.getDuration();
        synchronized (videoList) {
            this.videoList.add(0,item);
        }
    }

    /**
     * Empty text copies the whole current folder. Otherwise a title matches on a case-sensitive
     * substring test. The listener is then called on the calling thread.
     */
    public void filter(String text) {
        filtering = true;
        if(filteredList == null) {
            filteredList = new ArrayList<>();
        } else {
            filteredList.clear();
        }
        ArrayList<VideoItem> allItems = currentFolder.getFiles();
        synchronized (videoList) {
            if(TextUtils.isEmpty(text)) {
                filteredList.addAll(allItems);
            } else {
                for (VideoItem item : allItems) {
                    if(item.getTitle().contains(text)) {
                        filteredList.add(item);
                    }
                }
            }
        }
        notifyListener();
    }

    public int getCount() {
        synchronized (videoList) {
            return (filtering ? filteredList : currentFolder.getFiles()).size();
        }
    }

    public VideoFolder getFolder(int position) {
        return folders.get(position);
    }
    
    public String getCurrentFolderName() {
        return currentFolder.getName();
    }

    /**
     * A position that is already current returns true without notifying. A position at or past the
     * folder count returns false.
     */
    public boolean selectFolder(int position) {
        if(currentFolderIndex == position) return true;
        if(position < folders.size()) {
            VideoFolder folder = folders.get(position);
            if(folder != null) {
                this.currentFolder = folder;
                currentFolderIndex = position;
                notifyListener();
                return true;
            }
        }
        return false;
    }
    
    public int getFolderCount() {
        return folders.size();
    }

    /**
     * The caller passes the current sort type, and the next type in the cycle date, name, size,
     * date is applied. For example, 3 or any unknown value becomes 1.
     */
    public void changeSort(int orderType) {
        orderType = nextSortType(orderType);
        MessageDispatcher.sendWorkerMessage(this,4,orderType,0,null);
    }

    public boolean isLoaded() {
        return loaded;
    }
    
    private int nextSortType(int sort) {
        if(1 == sort) {
            return 2;
        } else if(2 == sort) {
            return 3;
        }
        return 1;
    }
    
    private void scanFiles() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        ArrayList<String> scanFiles = new ArrayList<>();
        // Results are collected into scanFiles. Paths already taken from MediaStore are skipped,
        // and each new one is recorded before it is added.
        FileUtils.findFiles(path, ".mp4", 3, scanFiles);
        for (String file : scanFiles) {
            if (scannedPaths.contains(file)) continue;
            scannedPaths.add(file);
            addFile(file);
        }
        
        // After the scan, the all-videos list is re-sorted newest first, with null entries placed
        // last.
        synchronized (videoList) {
            Collections.sort(videoList, new Comparator<VideoItem>() {
                @Override
                public int compare(VideoItem o1, VideoItem o2) {
                    if(o1 == null && o2 == null) {
                        return 0;
                    }
                    if(o1 == null) return 1;
                    if(o2 == null) return -1;
                    return Long.compare(o2.lastModified, o1.lastModified);
                }
            });
        }
    }

    public class VideoFolder {
        private String folderName;
        private ArrayList<VideoItem> files;
        
        /**
         * The display name is the last segment of the directory path, and the file list starts
         * empty.
         */
        VideoFolder(String path) {
            File file = new File(path);
            this.folderName = file.getName();
            files = new ArrayList<>();
        }
        
        VideoFolder(String name, ArrayList<VideoItem> files) {
            this.folderName = name;
            this.files = files;
        }
        
        public String getName() {
            return folderName;
        }

        public ArrayList<VideoItem> getFiles() {
            return files;
        }
    }

    public class VideoItem {
        private String fileName, title, extension, path;
        private long lastModified;
        private long sizeBytes;
        private long durationMs;
        private String durationText;

        /**
         * Converts to whole seconds and shows anything under one second as one second. For
         * example, 3 725 000 ms gives 3725 s, shown as "01:02:05", while 59 000 ms gives "00:59".
         */
        private String formatDuration(long duration) {
            int durationSecond = (int) (duration / 1000);
            if (durationSecond == 0) {
                durationSecond = 1;
            }
            String durationString;
            if (durationSecond < 3600) {
                durationString = String.format("%02d:%02d", durationSecond / 60, durationSecond % 60);
            } else {
                durationString = String.format("%02d:%02d:%02d", durationSecond / 3600, durationSecond % 3600 / 60, durationSecond % 60);
            }
            return durationString;
        }
        
        /**
         * Formatted on first request and cached after that.
         */
        public String getDurationText() {
            if(durationText == null) {
                durationText = formatDuration(durationMs);
            }
            return durationText;
        }

        public String getPath() {
            return path;
        }

        public String getTitle() {
            return title;
        }
    }

    public interface RefreshListener {
        void refresh();
    }
}
