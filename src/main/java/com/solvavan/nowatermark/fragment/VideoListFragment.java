/*
 * Lists the videos held by the shared VideoManager, once storage permission is granted, and
 * handles the adapter's per-item callbacks: rename, share, delete, preview and an edit popup. The
 * popup entries open the remove, cut or crop screens, or compress the video on a background
 * AsyncTask behind a progress dialog. A compression adds its output to the managers and then opens
 * the share screen. selectedPosition carries the item from onEdit to onClick, and sourcePath and
 * outputPath carry the job from startCompress to the task and to shareVideo. The manager listener
 * added in loadVideos is removed again in onDestroyView.
 */
package com.solvavan.nowatermark.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.PopupWindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;
import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.activity.CropVideoActivity;
import com.solvavan.nowatermark.activity.CutVideoActivity;
import com.solvavan.nowatermark.activity.RemoveWatermarkActivity;
import com.solvavan.nowatermark.activity.ShareActivity;
import com.solvavan.nowatermark.activity.VideoPreviewActivity;
import com.solvavan.nowatermark.adapter.FileListAdapter;
import com.solvavan.nowatermark.data.VideoListManager;
import com.solvavan.nowatermark.data.VideoManager;
import com.solvavan.nowatermark.dialog.EmptyDialogCallback;
import com.solvavan.nowatermark.dialog.InputDialog;
import com.solvavan.nowatermark.dialog.LoadingDialog;
import com.solvavan.nowatermark.dialog.MessageDialog;
import com.solvavan.nowatermark.dialog.ShareDialog;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.FileUtils;
import com.solvavan.nowatermark.transfer.PermissionHelper;
import com.solvavan.nowatermark.view.SpaceItemDecoration;

import java.io.File;

public class VideoListFragment extends BaseFragment implements FileListAdapter.FileActionListener, View.OnClickListener {

    /**
     * Runs the editor's compression off the main thread, reading the fragment's sourcePath and
     * outputPath when it starts. It returns the editor's result string.
     */
    class CompressTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {
            VideoEditor editor = new VideoEditor();
            editor.setOnProgessListener(new onVideoEditorProgressListener() {
                @Override
                public void onProgress(VideoEditor v, final int percent) {
                    // Progress is dropped when the dialog has been cleared by its cancel listener
                    // or the activity is gone, since runOnUiThread needs a live activity.
                    if (null == progressDialog) {
                        return;
                    }
                    if (isActivityGone()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Values above 100 never reach the dialog.
                            if (percent > 100) {
                                return;
                            }
                            progressDialog.setProgress(percent);
                        }
                    });
                }
            });
            // onPostExecute treats a null or empty result from the editor as a failed compression.
            return editor.executeCompressVideo(sourcePath, outputPath);
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips all UI work once the task is cancelled, which cancelCompress does from
            // onDestroy or the dialog's cancel listener.
            if (isCancelled()) {
                return;
            }
            dismissProgress();
            if (TextUtils.isEmpty(result)) {
                AppUtils.showToast(R.string.compress_fail);
            } else {
                shareVideo();
            }
        }
    }

    /**
     * Compression target. It stays set after a failed run so a retry reuses it, and shareVideo
     * clears it after a success.
     */
    private String outputPath;
    /**
     * Source video of the current compression. The task reads it, and it is also handed to the
     * share screen.
     */
    private String sourcePath;
    private VideoManager videoManager;
    private FileListAdapter adapter;
    private RecyclerView recyclerView;
    private View loadingView;
    private LinearLayout emptyView;
    private View permissionView;
    private PermissionHelper permissionHelper;
    /**
     * Checked in onRequestPermissionsResult to decide whether the list still needs loading.
     */
    private boolean permissionGranted;
    private SpaceItemDecoration itemDecoration = new SpaceItemDecoration();
    private PopupWindow popupWindow;
    /**
     * Adapter position of the item whose edit popup was opened last; onClick resolves the file
     * from it.
     */
    private int selectedPosition;
    private LoadingDialog progressDialog;
    private CompressTask compressTask;
    /**
     * Kept so onDestroyView can unregister this exact listener from the singleton manager.
     */
    private VideoManager.Listener videoListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        initViews(view);

        permissionHelper = new PermissionHelper(getActivity());
        if (permissionHelper.hasPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"})) {
            // With permission the list loads at once and the stub is never inflated, so
            // permissionView stays null.
            loadVideos();
        } else {
            permissionGranted = false;
            // The permission prompt is a ViewStub, inflated only when access is missing; its
            // button asks for storage access.
            ViewStub viewStub = view.findViewById(R.id.vs_permission);
            permissionView = viewStub.inflate();
            permissionView
                    .findViewById(R.id.btn_grant)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestStoragePermission();
                        }
                    });
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        emptyView.setVisibility(View.GONE);
        // The manager outlives this view, so the listener holding its views is dropped with it.
        if (videoListener != null) {
            videoManager.removeListener(videoListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A compression still running would finish with no activity to share from.
        cancelCompress();
    }

    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        loadingView = view.findViewById(R.id.vw_loading);
        emptyView = view.findViewById(R.id.ll_empty);
        TextView textView = view.findViewById(R.id.tv_empty);
        textView.setText(R.string.no_video);
        // Hidden at start; loadVideos and the manager listener decide when it is shown.
        emptyView.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void loadVideos() {
        videoManager = VideoManager.getInstance();
        adapter = new FileListAdapter(getActivity());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        // If the manager has already finished loading, no later callback may come, so the loading
        // and empty states are set here from the adapter's current count.
        if (videoManager.isLoaded()) {
            loadingView.setVisibility(View.GONE);
            if (adapter.getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }

        // The listener is added after the adapter is attached, so each finished manager task
        // refreshes the list. The assignment inside the call keeps the reference for removal
        // later.
        videoManager.addListener(videoListener = new VideoManager.Listener() {
            @Override
            public void onTaskFinished() {
                // The refresh is skipped during a layout pass, because RecyclerView throws if it
                // is told of data changes while computing layout.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                }
                loadingView.setVisibility(View.GONE);

                // With items, the list is made visible and the empty view hidden. With zero items,
                // only the empty view is turned on and the list's visibility is left as it is.
                if (adapter.getItemCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onEdit(View root, int position) {
        // Stored for onClick, which runs later when a popup entry is tapped.
        selectedPosition = position;
        // Only one popup is shown at a time: an open one is closed before the new one is built.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.pw_video_edit, null);
        view.findViewById(R.id.tv_remove).setOnClickListener(this);
        view.findViewById(R.id.tv_cut).setOnClickListener(this);
        view.findViewById(R.id.tv_crop).setOnClickListener(this);
        view.findViewById(R.id.tv_compress).setOnClickListener(this);

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable, together with outside-touchable and focusable, lets a tap outside
        // or Back close the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        // setAttachedInDecor exists only from API 22, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            popupWindow.setAttachedInDecor(true);
        }
        PopupWindowCompat.setOverlapAnchor(popupWindow, true);
        int[] coords = new int[2];
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        int rootHeight = root.getHeight();
        int rootWidth = root.getWidth();
        int screenHeight = App.instance.screenHeight;
        int screenWidth = App.instance.screenWidth;
        View contentView = popupWindow.getContentView();
        // The content is measured without limits to get its natural size before choosing above or
        // below.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = contentView.getMeasuredHeight();
        int measuredWidth = contentView.getMeasuredWidth();
        // Not enough room below the item: place the menu above it
        boolean showAbove = screenHeight - loc[1] - rootHeight < measuredHeight;
        if (showAbove) {
            // Works out to loc[0] + rootWidth - measuredWidth, which lines up the menu's right
            // edge with the item's right edge. For example, an item at x 0 that is 1080 wide, with
            // a 300 px menu, gives x 780.
            coords[0] = screenWidth - (screenWidth - loc[0] - rootWidth) - measuredWidth;
            // The menu's top is placed one menu height above the item's top. The dip offsets below
            // then move it 7.5 dp left and 47.5 dp down.
            coords[1] = loc[1] - measuredHeight;
            popupWindow.showAtLocation(root,
                    Gravity.LEFT | Gravity.TOP,
                    coords[0] + AppUtils.dipToPx(-7.5f),
                    coords[1] + AppUtils.dipToPx(47.5f));
        } else {
            // With enough room below, the menu drops from the item, is raised 16 dp and aligned
            // right, overlapping the anchor as set above.
            PopupWindowCompat.showAsDropDown(popupWindow, root, 0, AppUtils.dipToPx(-16f), Gravity.TOP | Gravity.RIGHT);
        }
    }

    @Override
    public void onRename(final int position) {
        // The dialog opens with the file's current base name; the confirmed text is passed to the
        // manager's rename for the file at this position.
        InputDialog dialog = new InputDialog(getActivity(), videoManager.getFile(position).getBaseName());
        dialog.setCallback(new EmptyDialogCallback<String>() {
            @Override
            public void onConfirm(String data) {
                videoManager.rename(videoManager.getFile(position), data);
                AppUtils.showToast(R.string.rename_ok);
            }
        });
        dialog.show();
    }

    @Override
    public void onShare(int position) {
        VideoManager.VideoFile file = videoManager.getFile(position);
        ShareDialog dialog = new ShareDialog(getActivity(), file.getPath(), "video/*");
        dialog.show();
    }

    @Override
    public void onDelete(final int position) {
        MessageDialog dialog = new MessageDialog(getActivity(), R.string.confirm_delete);
        dialog.setCallback(new EmptyDialogCallback<Void>() {
            @Override
            public void onConfirm(Void data) {
                // The boolean from deleteFile chooses between the success toast and the failure
                // toast.
                boolean success = videoManager.deleteFile(position);
                AppUtils.showToast(success ? R.string.delete_ok : R.string.delete_failed);
            }
        });
        dialog.show();
    }

    @Override
    public void onPreview(int position) {
        VideoManager.VideoFile file = videoManager.getFile(position);
        // A null file for the position opens nothing.
        if (file != null) {
            VideoPreviewActivity.start(getActivity(), file.getPath());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the popup menu items. selectedPosition comes from the last onEdit.
     */
    @Override
    public void onClick(View v) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // The position saved by the last onEdit picks the file that every popup entry acts on.
        String path = videoManager.getFile(selectedPosition).getPath();
        switch (v.getId()) {
            case R.id.tv_remove:
                RemoveWatermarkActivity.startActivityFor(getActivity(), path);
                break;
            case R.id.tv_cut:
                CutVideoActivity.start(getActivity(), path);
                break;
            case R.id.tv_crop:
                CropVideoActivity.start(getActivity(), path);
                break;

            case R.id.tv_compress:
                startCompress(path);
                break;
        }
    }

    private void requestStoragePermission() {
        permissionHelper.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"}, 55);
    }

    private void startCompress(String source) {
        // Stored so the task and the share screen both see the same source.
        sourcePath = source;
        // A new compression derives a free path from the source's base name. A retry after a failed
        // one reuses that path and deletes any file already there first.
        if (outputPath == null) {
            outputPath = App.getAvailableFilePath(FileUtils.getFileNameWithoutExtension(source), ".mp4");
        } else {
            File temp = new File(outputPath);
            if (temp.exists()) {
                temp.delete();
            }
        }

        // The dialog is shown before the task starts, so the first progress callbacks find it.
        showProgress();
        compressTask = new CompressTask();
        // The thread-pool executor runs the task in parallel instead of on AsyncTask's default
        // serial executor.
        compressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void shareVideo() {
        // The output file is registered with VideoManager, and the result of that is recorded with
        // VideoListManager before the share screen opens with both paths.
        VideoListManager.getInstance().addRecordedVideo(VideoManager.getInstance().addFile(new File(outputPath)));
        ShareActivity.startShare(getActivity(), sourcePath, outputPath, 3);
        // The result is kept, so the next compression takes a path of its own.
        outputPath = null;
    }

    private void cancelCompress() {
        // A task already cancelled is not cancelled again; cancel(true) also interrupts the worker
        // thread if it is running.
        if (compressTask != null && !compressTask.isCancelled()) {
            compressTask.cancel(true);
        }
    }

    private void showProgress() {
        // The dialog is built once and reused for later compressions. Its cancel listener clears
        // the field, which also stops onProgress from forwarding, and then cancels the task.
        if (null == progressDialog) {
            progressDialog = new LoadingDialog(getActivity(), true);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog = null;
                    cancelCompress();
                }
            });
        }
        progressDialog.show();
    }

    private void dismissProgress() {
        if (null != progressDialog && progressDialog.isShowing()) {
            // The dialog is only dismissed while its activity is still alive.
            if (!isActivityGone()) {
                progressDialog.dismiss();
            }
        }
    }

    private boolean isActivityGone() {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, and a finishing activity is treated
        // the same way.
        return activity == null || activity.isFinishing();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissionView is set only when the stub was inflated, so results that arrive after an
        // immediate load are ignored.
        if (permissionView == null) {
            return;
        }
        // Both permissions are queried again instead of reading grantResults. On success the
        // prompt is hidden and the list loads.
        if (permissionHelper.hasPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"})) {
            permissionView.setVisibility(View.GONE);
            if (!permissionGranted) {
                loadVideos();
            }
        }
    }
}
