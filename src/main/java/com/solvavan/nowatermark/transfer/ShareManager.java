/*
 * Builds a list of apps that can receive an ACTION_SEND of the current MIME type, with saved or
 * default favourites placed first, and sends the pending files or text to the app the caller
 * chooses. Callers add items with addShareFile, which also sets shareType, then call
 * buildTargetList, then shareToTarget with an index into getResolveInfos. shareType must be set
 * before buildTargetList, because both the activity query and the preference key depend on it.
 * Each share moves the chosen app to the front and saves up to maxShareCount entries, so the next
 * build for that type starts in last-used order. File paths become MediaStore content URIs where
 * possible, and otherwise file or FileProvider URIs.
 */
package com.solvavan.nowatermark.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.data.EventTracker;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ShareManager {

	/**
	 * Favourites used when nothing is saved for the type. Entries pair by index with
	 * defaultActivities, whose values are class-name suffixes matched with endsWith.
	 */
	public String[] defaultPackages = new String[]{"com.tencent.mm", "com.qzone", "com.qzone",
			"com.sina.weibo", "com.yixia.videoeditor", "com.smile.gifmaker",
			"com.tencent.mm", "com.tencent.mobileqq", "com.baidu.netdisk", "com.baidu.netdisk"};
	public String[] defaultActivities = new String[]{".ShareToTimeLineUI", ".QzonePublishVideoActivity", ".QZonePublishMoodActivity",
			".ComposerDispatchActivity", ".ImportVideoActivity", ".UriRouterActivity",
			".ShareImgUI", ".JumpActivity", ".ReceiveShareFileActivity", ".ReceiverP2PShareFileActivity"};

	/**
	 * Paths to send, or for text/plain the text itself; the list is created on the first add.
	 */
	private ArrayList<String> pendingFiles;
	private String shareType;
	/**
	 * Limit on how many entries saveTargets stores; the no-argument constructor uses 11.
	 */
	private int maxShareCount;
	/**
	 * Filled by buildTargetList with installed favourites first and the remaining activities after
	 * them; shareToTarget reorders it.
	 */
	private List<ResolveInfo> resolveInfos = new ArrayList<>();
	private SharedPreferences prefs;

	public ShareManager() {
		maxShareCount = 11;
		prefs = App.instance.getSharedPreferences("share", Context.MODE_PRIVATE);
	}

	public ShareManager(int maxCount) {
		maxShareCount = maxCount;
		prefs = App.instance.getSharedPreferences("share", Context.MODE_PRIVATE);
	}

	/**
	 * Looks up the audio row whose DATA column equals the absolute path and builds its content URI
	 * from _ID. If no row exists, it inserts one with that path and returns the URI of the new
	 * row.
	 */
	private static Uri getAudioUri(Context context, File currentMp3File) {
		Uri uri = null;
		String currentPlayingMp3Path = currentMp3File.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media._ID},
				MediaStore.Audio.Media.DATA + "=? ",
				new String[] {currentPlayingMp3Path}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				Uri baseUri = Uri.parse("content://media/external/audio/media");
				uri = Uri.withAppendedPath(baseUri, "" + id);
			}
			cursor.close();
		}
		if (uri == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, currentPlayingMp3Path);
			uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		return uri;
	}

	/**
	 * If the reflective StrictMode call throws, a FileProvider URI with authority package name +
	 * .fileprovider is returned instead. Below API 24, FileProvider is always used.
	 */
	private static Uri getFileUri(File file) {
		Uri imageUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Turn off the file URI exposure check so a plain file:// URI can be shared
			try {
				Method m = StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
				imageUri = Uri.parse("file://" + file.getAbsolutePath());
			} catch (Exception e) {
				imageUri = FileProvider.getUriForFile(App.instance, App.instance.getPackageName() + ".fileprovider", file);
			}
		} else imageUri = FileProvider.getUriForFile(App.instance, App.instance.getPackageName() + ".fileprovider", file);
		return imageUri;
	}

	/**
	 * Each call appends a path and overwrites shareType, so after mixed types the last one is used
	 * for every pending item.
	 */
	public void addShareFile(String path, String type) {
		if (pendingFiles == null) {
			pendingFiles = new ArrayList<>();
		}
		pendingFiles.add(path);
		shareType = type;
	}

	/**
	 * Shares this path in place of the pending ones, keeping the type and the built target list.
	 */
	public void replaceShareFile(String path) {
		pendingFiles.clear();
		pendingFiles.add(path);
	}

	/**
	 * A favourite matches a queried activity when the packages are equal and the activity's class
	 * name ends with the stored suffix. For example, a.b&.ShareUI matches a.b.x.ShareUI.
	 */
	public void buildTargetList(PackageManager pm) {
		List<ResolveInfo> activities = queryShareActivities(pm);
		ArrayList<ShareTarget> targets = loadSavedTargets();
		if (targets == null) {
			targets = new ArrayList<>();
			String[] packageNames = defaultPackages;
			String[] activityNames = defaultActivities;
			for (int i = 0; i < packageNames.length; i++) {
				String pkg = packageNames[i];
				String act = activityNames[i];
				ShareTarget target = new ShareTarget();
				target.packageName = pkg;
				target.activityName = act;
				targets.add(target);
			}
		}
		for (int i = 0; i < activities.size(); i++) {
			ResolveInfo info = activities.get(i);
			for (ShareTarget target : targets) {
				if (target.packageName.equals(info.activityInfo.packageName) &&
						info.activityInfo.name.endsWith(target.activityName)) {
					// remove(i--) takes the match out of the query results and steps back, so the
					// element that shifts into slot i is still checked. Each activity is claimed
					// by at most one favourite.
					target.resolveInfo = activities.remove(i--);
					break;
				}
			}
		}
		// Favourites go first in saved order, and those with no installed activity are skipped.
		// All unmatched activities follow in query order.
		for (ShareTarget target : targets) {
			if (target.resolveInfo != null) {
				resolveInfos.add(target.resolveInfo);
			}
		}
		resolveInfos.addAll(activities);
	}

	/**
	 * Parses the value under share_apps + type, stored as pkg&.Activity entries joined by commas,
	 * and drops entries without &. It returns null when nothing is saved, which selects the
	 * defaults. A saved value whose entries are all invalid gives an empty list instead.
	 */
	private ArrayList<ShareTarget> loadSavedTargets() {
		String apps = prefs.getString("share_apps" + shareType, "");
		if (apps.length() > 0) {
			String[] appArr = apps.split(",");
			if (appArr.length > 0) {
				ArrayList<ShareTarget> targets = new ArrayList<>();
				for (String appPkg : appArr) {
					String[] pkgAct = appPkg.split("&");
					if (pkgAct.length > 1) {
						ShareTarget target = new ShareTarget();
						target.packageName = pkgAct[0];
						target.activityName = pkgAct[1];
						targets.add(target);
					}
				}
				return targets;
			}
		}
		return null;
	}

	/**
	 * Same lookup-or-insert as getAudioUri, run against the images table.
	 */
	private static Uri getImageUri(Context context, File file) {
		Uri uri = null;
		String path = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=? ",
				new String[] {path}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				Uri baseUri = Uri.parse("content://media/external/images/media");
				uri = Uri.withAppendedPath(baseUri, "" + id);
			}
			cursor.close();
		}
		if (uri == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return uri;
	}

	public List<ResolveInfo> getResolveInfos() {
		return resolveInfos;
	}

	public List<ResolveInfo> queryShareActivities(PackageManager pm) {
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType(shareType);
		return pm.queryIntentActivities(intent, 0);
	}

	/**
	 * Stores each target as its package plus the last dotted segment of its class name, dot
	 * included, so a.b.ShareUI becomes a.b&.ShareUI. At most maxShareCount entries are saved, and
	 * the trailing comma is removed.
	 */
	private void saveTargets() {
		StringBuilder builder = new StringBuilder();
		int count = 0;
		for (ResolveInfo info : resolveInfos) {
			// A name with no dot, or with its only dot at position 0, is stored whole.
			int idx = info.activityInfo.name.lastIndexOf(".");
			String act;
			if (idx > 0) {
				act = info.activityInfo.name.substring(idx);
			} else {
				act = info.activityInfo.name;
			}
			builder.append(info.activityInfo.packageName).append("&").append(act).append(",");
			if (++count >= maxShareCount)
				break;
		}
		builder.deleteCharAt(builder.length() - 1);
		prefs.edit().putString("share_apps" + shareType, builder.toString()).apply();
	}

	public void setMaxShareCount(int maxCount) {
		maxShareCount = maxCount;
	}

	/**
	 * Returns without doing anything when no items are pending. index refers to getResolveInfos.
	 * The chosen entry is moved to position 0 after the activity starts, and then the list is
	 * saved, so the saved order is most-recent-first.
	 */
	public void shareToTarget(final Context context, int index, String channel) {
		int count = pendingFiles == null ? 0 : pendingFiles.size();
		if (count == 0) {
			return;
		}
		final ResolveInfo info = resolveInfos.remove(index);
		final Intent shareIntent = new Intent();
		shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		shareIntent.setType(shareType);
		// A single item uses ACTION_SEND, and text/plain puts the pending string itself in
		// EXTRA_TEXT. Several items always go out as stream URIs with ACTION_SEND_MULTIPLE.
		if (count == 1) {
			shareIntent.setAction(Intent.ACTION_SEND);
			if ("text/plain".equals(shareType)) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, pendingFiles.get(0));
			} else {
				shareIntent.putExtra(Intent.EXTRA_STREAM, resolveUri(pendingFiles.get(0)));
			}
		} else {
			ArrayList<Uri> outputUris = new ArrayList<>();
			for (String file : pendingFiles) {
				outputUris.add(resolveUri(file));
			}
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, outputUris);
		}
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(shareIntent);
		resolveInfos.add(0, info);
		saveTargets();
		EventTracker.getInstance().reportShare(channel, pendingFiles);
	}

	private Uri resolveUri(String file) {
		Uri imageUri;
		File imageFile = new File(file);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			Context context = App.instance;
			if (TextUtils.isEmpty(shareType)) {
				shareType = "*/*";
			}
			String type = shareType;
			try {
				if ("image/*".equals(type)) {
					imageUri = getImageUri(context, imageFile);
				} else if ("video/*".equals(type)) {
					imageUri = getVideoUri(context, imageFile);
				} else if ("*/*".equals(type)) {
					imageUri = getFilesUri(context, imageFile);
				} else if ("audio/*".equals(type)) {
					imageUri = getAudioUri(context, imageFile);
				} else {
					imageUri = null;
				}
			} catch (IllegalArgumentException e) {
				// Android 11 and later refuse a MediaStore row given a _data path; the file URI below is used
				imageUri = null;
			}
			if (imageUri == null) {
				imageUri = getFileUri(imageFile);
			}
		} else {
			imageUri = Uri.fromFile(imageFile);
		}
		return imageUri;
	}

	/**
	 * Only looks in the files table and never inserts, so an unknown path returns null and
	 * resolveUri falls back to getFileUri.
	 */
	private static Uri getFilesUri(Context context, File file) {
		Uri uri = null;
		String path = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
				new String[] { MediaStore.Files.FileColumns._ID},
				MediaStore.Files.FileColumns.DATA + "=? ",
				new String[] {path}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
				uri = MediaStore.Files.getContentUri("external", id);
			}
			cursor.close();
		}
		return uri;
	}

	/**
	 * Same lookup-or-insert as getAudioUri, run against the video table.
	 */
	private static Uri getVideoUri(Context context, File file) {
		Uri uri = null;
		String path = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Video.Media._ID},
				MediaStore.Video.Media.DATA + "=? ",
				new String[] {path}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
				Uri baseUri = Uri.parse("content://media/external/video/media");
				uri = Uri.withAppendedPath(baseUri, "" + id);
			}
			cursor.close();
		}
		if (uri == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, path);
			uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		}
		return uri;
	}

	/**
	 * A favourite taken from preferences or the defaults; resolveInfo is set only when an
	 * installed activity matched it.
	 */
	private class ShareTarget {
		ResolveInfo resolveInfo;
		String packageName;
		String activityName;
	}

}
