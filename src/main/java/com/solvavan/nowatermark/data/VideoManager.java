/*
 * Keeps the app's own list of video files, newest additions first, backed by a database table of
 * Video entities. Loading and every insert, update and delete run as worker messages to this
 * object through an EntityDao. Listeners are called back when message 5 is handled, after posting
 * through MessageDispatcher.sendMain. While loading, rows whose file is gone are queued for
 * deletion. Building a VideoFile queues an insert for a new file, or an update when a stored row's
 * modification time no longer matches the file. The files list is guarded by synchronizing on the
 * list itself.
 */
package com.solvavan.nowatermark.data;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.dao.Video;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.FileUtils;
import com.solvavan.nowatermark.transfer.MessageDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoManager implements MessageDispatcher.MessageCallback {
    private static volatile VideoManager instance;
    /**
     * Used only from the worker messages 1 to 4, so database access stays off the calling thread.
     */
    private EntityDao<Video> dao;
    private ArrayList<VideoFile> files;
    private ArrayList<Listener> listeners = new ArrayList<>();
    private boolean loaded;

    private VideoManager() {
        dao = new EntityDao<>(App.instance);
        files = new ArrayList<>();
        // Loading from the database is queued at creation, and isLoaded turns true once message 1
        // has been handled.
        MessageDispatcher.sendWorker(this, 1);
    }

    /**
     * Database writes are queued as worker messages (4 insert, 2 delete, 3 update) rather than run
     * on the calling thread.
     */
    private void queueInsert(Video video) {
        MessageDispatcher.sendWorkerWithObject(this, 4, video);
    }

    private void queueDelete(Video video) {
        MessageDispatcher.sendWorkerWithObject(this, 2, video);
    }

    private void queueUpdate(Video video) {
        MessageDispatcher.sendWorkerWithObject(this, 3, video);
    }

    public static VideoManager getInstance() {
        if (instance == null) {
            synchronized (VideoManager.class) {
                if (instance == null) {
                    instance = new VideoManager();
                }
            }
        }
        return instance;
    }
    
    private void loadFromDatabase() {
        List<Video> videos = dao.loadAll(Video.class);
        // Rows are prepended, so the last row returned by loadAll ends up at index 0.
        for (Video entry : videos) {
            File file = new File(entry.getPath());
            // A row whose file no longer exists is queued for deletion and left out of the list.
            if (!file.exists()) {
                queueDelete(entry);
            } else {
                VideoFile videoFile = new VideoFile(entry);
                synchronized (files) {
                    files.add(0, videoFile);
                }
            }
        }
    }

    /**
     * Listeners are not called directly. Message 5 is posted through sendMain, and onMessage then
     * calls each listener's onTaskFinished.
     */
    private void notifyChanged() {
        MessageDispatcher.sendMain(this, 5);
    }
    
    public int getCount() {
        synchronized (files) {
            return files.size();
        }
    }
    
    /**
     * Constructing the VideoFile already queues the database insert, before the entry is prepended
     * and listeners are notified.
     */
    public VideoFile addFile(File file) {
        VideoFile videoFile = new VideoFile(file);
        synchronized (files) {
            files.add(0,videoFile);
        }
        notifyChanged();
        return videoFile;
    }
    
    // 消息：1 加载，2 删除，3 更新，4 插入，5 通知变化
    @Override
    public void onMessage(int what, int arg1, int arg2, Object obj) {
        if (5 == what) {
            for (Listener listener : listeners) {
                listener.onTaskFinished();
            }
        } else if (1 == what) {
            loadFromDatabase();
            this.loaded = true;
            notifyChanged();
        } else if (2 == what) {
            dao.delete((Video) obj);
        } else if (4 == what) {
            dao.insert((Video) obj);
        } else if (3 == what) {
            dao.update((Video) obj);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Compares each entry's path with the argument and calls deleteFile on a match, which also
     * deletes the file from disk.
     */
    public void removeByPath(String path) {
        for (int i = 0; i < getCount(); i++) {
            VideoFile videoFile = getFile(i);
            if(videoFile.getPath().equals(path)) {
                deleteFile(i);
            }
        }
    }

    /**
     * The list entry and database row are removed only if File.delete succeeds. Otherwise nothing
     * changes and false is returned. An index out of range throws from getFile.
     */
    public boolean deleteFile(int index) {
        VideoFile videoFile = getFile(index);
        File file = new File(videoFile.getPath());
        boolean result = file.delete();
        if (result) {
            synchronized (files) {
                files.remove(videoFile);
            }
            queueDelete(videoFile.video);
            notifyChanged();
            return true;
        }
        return false;
    }

    /**
     * A title equal to the current base name returns true without touching the disk. The new name
     * keeps the old extension in the same directory, so "clip.mp4" renamed to "trip" becomes
     * "trip.mp4". On success, the entity's path and time are updated and queued for saving. On
     * failure, nothing changes.
     */
    public boolean rename(VideoFile videoFile, String newTitle) {
        if(videoFile.baseName.equals(newTitle)) return true;
        File oldFile = new File(videoFile.video.getPath());
        File parent = oldFile.getParentFile();
        String newName = newTitle + videoFile.extension;
        File newFile = new File(parent, newName);
        boolean result = oldFile.renameTo(newFile);
        if(result) {
            videoFile.video.setLast(newFile.lastModified());
            videoFile.video.setPath(newFile.getAbsolutePath());
            videoFile.baseName = newTitle;
            videoFile.fileName = newName;
            queueUpdate(videoFile.video);
            notifyChanged();
        }
        return result;
    }

    public VideoFile getFile(int index) {
        synchronized (files) {
            return files.get(index);
        }
    }

    /**
     * Linear search on the full path; returns null when no entry matches.
     */
    public VideoFile findByPath(String path) {
        for (int i = 0; i < getCount(); i++) {
            VideoFile videoFile = getFile(i);
            if(videoFile.getPath().equals(path)) {
                return videoFile;
            }
        }
        return null;
    }


    public boolean isLoaded() {
        return loaded;
    }

    public interface Listener {
        void onTaskFinished();
    }

    public class VideoFile {
        Video video;
        String baseName;
        String fileName;
        String extension;
        long size;
        String sizeText, durationText;

        /**
         * For a stored row, if the file's modification time differs from the saved one, the time
         * and duration are refreshed and an update is queued. Otherwise the saved duration is
         * reused without reading the file.
         */
        VideoFile(Video video) {
            this.video = video;
            File file = new File(video.getPath());
            loadFileInfo(file);

            long lastModified = file.lastModified();
            if(video.getLast() != lastModified) {
                video.setLast(lastModified);
                video.setDuration(AppUtils.getVideoDuration(video.getPath()));
                queueUpdate(video);
            }
        }

        /**
         * For a file not yet in the database, a new entity is filled from the file, including its
         * duration, and queued for insertion.
         */
        VideoFile(File file) {
            this.video = new Video();
            String path = file.getAbsolutePath();
            loadFileInfo(file);
            video.setLast(file.lastModified());
            video.setDuration(AppUtils.getVideoDuration(path));
            video.setPath(path);
            queueInsert(video);
        }
        
        /**
         * A name with no dot, or whose only dot is the first character, gets an empty base name
         * and extension. For example, "clip.final.mp4" splits into "clip.final" and ".mp4", while
         * ".mp4" gives "" and "".
         */
        private void loadFileInfo(File file) {
            size = file.length();
            fileName = file.getName();
            int index = fileName.lastIndexOf(".");
            if(index > 0) {
                baseName = fileName.substring(0,index);
                extension = fileName.substring(index);
            } else {
                baseName = "";
                extension = "";
            }
        }
        
        /**
         * Formatted from the stored duration on first request and cached after that.
         */
        public String getDurationText() {
            if(durationText == null) {
                durationText = AppUtils.formatDuration(video.getDuration());
            }
            return durationText;
        }

        public String getFileName() {
            return fileName;
        }

        public String getBaseName() {
            return baseName;
        }

        public String getPath() {
            return video.getPath();
        }

        public String getSizeText() {
            if(sizeText == null) {
                sizeText = FileUtils.formatSize(size);
            }
            return sizeText;
        }
    }
}
