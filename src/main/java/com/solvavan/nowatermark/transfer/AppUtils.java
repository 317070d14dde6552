/*
 * Static helpers that mostly work through the App.instance context: toasts, resource lookup, dip
 * conversion, duration text, reading video duration and key-frame times, turning a picked uri into
 * a file path, the soft keyboard, the clipboard, launching an external join view and MD5 text. The
 * media helpers return 0 on any failure and release their native reader in finally. The helpers
 * keep no state between calls.
 */
package com.solvavan.nowatermark.transfer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.solvavan.nowatermark.App;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AppUtils {

    public static void showToast(int resId) {
        // Both toast helpers use App.instance instead of an activity, so callers don't need to
        // pass a context.
        Toast.makeText(App.instance, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastText(String text) {
        Toast.makeText(App.instance, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rounded to whole pixels on this screen's density.
     */
    public static int dipToPx(float dip) {
        // At density 2.75, 16 dip becomes 44 px; at density 1.5, 1 dip gives 1.5, which rounds to
        // 2.
        return Math.round(dip * App.instance.getResources().getDisplayMetrics().density);
    }

    public static int getDimensionPixelSize(int resId) {
        return App.instance.getResources().getDimensionPixelSize(resId);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static String getStringById(int resId) {
        return App.instance.getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return App.instance.getString(resId, formatArgs);
    }

    /**
     * "mm:ss", or "hh:mm:ss" from one hour on. 65000 ms gives "01:05".
     */
    public static String formatDuration(long ms) {
        // 3,725,000 ms is 3725 s, which splits into 1 h, 62 % 60 = 2 min and 5 s, giving
        // "01:02:05". Part seconds are dropped, so 999 ms gives "00:00".
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The duration in ms, or 0 when the file can't be read.
     */
    public static long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A file without a duration entry yields null, which Long.parseLong rejects with
            // NumberFormatException; the catch below turns that into 0.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            // Errors from release are swallowed so they can't replace the returned value.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The time in ms of the video track's last sync frame at or before ms, or 0 when unknown.
     */
    public static long getKeyFrameTime(String path, long ms) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // Only the first track whose MIME type starts with "video/" is selected; audio tracks
            // are skipped.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }
            // MediaExtractor works in microseconds: 2500 ms is sought as 2,500,000 µs, and a sync
            // sample found at 2,000,000 µs comes back as 2000 ms. A negative sample time means
            // there is no sample and gives 0.
            extractor.seekTo(ms * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long time = extractor.getSampleTime();
            return time < 0 ? 0 : time / 1000;
        } catch (Exception e) {
            return 0;
        } finally {
            extractor.release();
        }
    }

    /**
     * The file path behind a picked uri: a file uri's path or a content uri's DATA column, null
     * when there is none.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // File uris carry their path directly; any other scheme is looked up through the content
        // resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // path stays null when the DATA column is absent or the cursor has no rows.
            if (index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(index);
            }
            cursor.close();
        }
        return path;
    }

    public static void showKeyboard(View view) {
        // Focus is requested first because showSoftInput only acts on the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void copyToClipboard(String label, String text) {
        ClipboardManager cm = (ClipboardManager) App.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Opens the QQ app's join-group view for key; false when no app can take it.
     */
    public static boolean joinQqGroup(Activity activity, String key) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
        // If no installed app handles the uri, startActivity throws ActivityNotFoundException,
        // which is reported as false.
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0 to 255 before it is formatted, so
                // byte -1 prints as "ff". Every byte gives two digits, so the 16-byte digest
                // becomes 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new RuntimeException(e);
        }
    }
}
