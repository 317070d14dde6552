/*
 * Static file helpers for size text, name splitting, a depth-limited suffix search, recursive
 * delete, and copying or moving files and directory trees. The copy helpers return false on I/O
 * errors instead of throwing.
 */
package com.solvavan.nowatermark.transfer;

import android.text.format.Formatter;

import com.solvavan.nowatermark.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {

    /**
     * Uses the app context, so the unit text follows the device locale.
     */
    public static String formatSize(long size) {

        return Formatter.formatFileSize(App.instance, size);
    }

    /**
     * Returns the part from the last dot, lowercased: "Clip.MP4" gives ".mp4" and "README" gives
     * an empty string.
     */
    public static String getExtension(String filename) {
        int idx = filename.lastIndexOf('.');
        if (idx < 0) {
            return "";
        }
        return filename.substring(idx).toLowerCase();
    }

    /**
     * Matches on the lowercased name, so suffix must be lowercase. dept is the number of levels
     * below dir to search: 0 checks only dir, and 1 also checks its subdirectories.
     */
    public static void findFiles(String dir, String suffix, int dept, ArrayList<String> files) {
        if (dir == null || files == null) {
            return;
        }
        File file = new File(dir);
        File[] list = file.listFiles();
        if (list == null) {
            return;
        }

        for (File f : list) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(suffix)) {
                files.add(f.getAbsolutePath());
            } else if (f.isDirectory() && dept > 0) {
                findFiles(f.getAbsolutePath(), suffix, dept - 1, files);
            }
        }

    }

    /**
     * Children go first because a non-empty directory cannot be deleted. Only the top-level delete
     * decides the result, and a missing file counts as success.
     */
    public static boolean deleteRecursive(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursive(child);
                    }
                }
                return file.delete();
            } else {
                return file.delete();
            }
        }
        return true;
    }

    /**
     * Copies until the end of the stream through a 512,000-byte buffer. Neither stream is closed
     * here.
     */
    public static boolean copyStream(InputStream is, OutputStream os) {
        try {
            int len;
            final int BUFFER_SIZE = 8 * 64 * 1000;
            byte buf[] = new byte[BUFFER_SIZE];
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }

            return true;

        } catch (IOException e) {
        }

        return false;
    }

    /**
     * An existing target file is replaced only with force. With recursive, each child is copied
     * into targetPath and the result is true only if all were; without it, a source directory
     * cannot be opened as a stream and gives false.
     */
    public static boolean copyFile(String srcPath, String targetPath, boolean isMove, boolean force, boolean recursive) {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return false;
        }
        File targetFile = new File(targetPath);
        if (targetFile.exists()) {
            if (srcFile.isFile() && targetFile.isFile() && !force) {
                return false;
            }

        }

        boolean copied = true;
        if (recursive && srcFile.isDirectory()) {
            if (!targetFile.exists()) {
                targetFile.mkdirs();
            }
            File[] children = srcFile.listFiles();
            for (File child : children) {
                copied &= copyFile(child.getAbsolutePath(), targetPath + "/" + child.getName(), isMove, force, recursive);
            }
        } else {
            try (InputStream is = new FileInputStream(srcPath);
                 OutputStream os = new FileOutputStream(new File(targetPath))) {
                copied = copyStream(is, os);
            } catch (IOException e) {
                copied = false;
            }
        }
        // A move deletes the source only once everything was copied.
        if (isMove && copied) {
            deleteRecursive(srcFile);
        }
        return copied;
    }

    /**
     * "/x/clip.v1.mp4" gives "clip.v1", since only the last dot is cut.
     */
    public static String getFileNameWithoutExtension(String path) {
        String name = new File(path).getName();
        int idx = name.lastIndexOf('.');
        if (idx < 0) {
            return name;
        }
        return name.substring(0, idx);
    }

    /**
     * Unlike deleteRecursive, any failed delete in the tree makes the result false.
     */
    public static final boolean deleteAll(File file) {
        if (!file.exists()) {
            return true;
        }
        boolean result = true;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    result &= deleteAll(f);
                }
            }
        }
        result &= file.delete();
        return result;
    }
}
