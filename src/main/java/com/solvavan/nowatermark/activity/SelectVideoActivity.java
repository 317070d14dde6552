/*
 * Shows the device's videos in a three-column grid with a collapsible folder list over it, and
 * routes a picked video to the tool chosen by the launching intent's start_type. Both adapters
 * read from the shared VideoListManager singleton, which this screen registers with as its refresh
 * listener so that refresh can update the loading, empty and folder-name views. One ValueAnimator
 * drives folder list expand and collapse, and the collapsed flag flips only at the end of each
 * run. Types 1 to 3 open the cut, crop or watermark screens, while type 4 compresses the video
 * here in CompressTask and then opens the share screen.
 */
package com.solvavan.nowatermark.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;
import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.adapter.CardAdapter;
import com.solvavan.nowatermark.adapter.GroupAdapter;
import com.solvavan.nowatermark.adapter.OnItemClickListener;
import com.solvavan.nowatermark.data.EventTracker;
import com.solvavan.nowatermark.data.VideoListManager;
import com.solvavan.nowatermark.data.VideoManager;
import com.solvavan.nowatermark.dialog.LoadingDialog;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.FileUtils;

import java.io.File;

public class SelectVideoActivity extends BaseActivity implements VideoListManager.RefreshListener,
        OnItemClickListener, View.OnClickListener {
    private VideoListManager videoManager;
    private SearchView searchView;
    /**
     * selectedIndex holds the sort dialog's pending choice; startType is the launch mode read in
     * initList, handled for values 1 to 4.
     */
    private int selectedIndex, startType;
    private TextView countView, emptyView;
    private View loadingView, expandArea;
    private View toggleButton;
    private ImageView arrowIcon;
    private RecyclerView listView, gridView;
    // true while the folder list is hidden
    private boolean collapsed = true;
    private CardAdapter gridAdapter;
    private GroupAdapter listAdapter;
    private ValueAnimator expandAnimator;
    private LoadingDialog progressDialog;
    private CompressTask compressTask;
    /**
     * Paths for the compress job: inputPath comes from the picked item, and outputPath is chosen
     * on the first compress and reused after that.
     */
    private String inputPath, outputPath;

    /**
     * Started with startActivity rather than for a result, so no result travels back to the
     * caller.
     */
    public static void startActivityFor(Activity activity, int type) {
        Intent intent = new Intent(activity, SelectVideoActivity.class);
        intent.putExtra("start_type", type);
        activity.startActivity(intent);
    }

    /**
     * Invoked only from the progress dialog's cancel listener.
     */
    private void cancelCompress() {
        if (compressTask != null && !compressTask.isCancelled()) {
            compressTask.cancel(true);
        }
    }

    /**
     * Compresses inputPath into outputPath on a pool thread; it takes no params, and a null or
     * empty return is treated as failure.
     */
    class CompressTask extends AsyncTask<Integer, Integer, String> {


        @Override
        protected String doInBackground(Integer... params) {
            onVideoEditorProgressListener progressListener = new onVideoEditorProgressListener() {
                @Override
                public void onProgress(VideoEditor v, int percent) {
                    // Progress arrives off the main thread; updates are posted to the UI thread
                    // only while the dialog exists and the activity is not finishing.
                    if (progressDialog == null || isFinishing()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Percentages above 100 are ignored.
                            if (percent > 100) {
                                return;
                            }
                            progressDialog.setProgress(percent);
                        }
                    });
                }
            };
            VideoEditor editor=new VideoEditor();
            editor.setOnProgessListener(progressListener);
            String result= editor.executeCompressVideo(inputPath, outputPath);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            if (isCancelled()) {
                return;
            }
            dismissProgress();
            // On failure the user stays on this screen and can pick another video.
            if (TextUtils.isEmpty(s)) {
                AppUtils.showToast(R.string.error_watermark_fail);
            } else {
                onCompressDone();
            }
        }
    }

    private void startCompress() {
        // The first compress derives a new .mp4 path from the input's base name; a later one keeps
        // that path but deletes the existing file first.
        if (outputPath == null) {
            outputPath = App.getAvailableFilePath(FileUtils.getFileNameWithoutExtension(inputPath), ".mp4");
        } else {
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
        }
        showProgress();
        compressTask = new CompressTask();
        // No params are passed; the task reads inputPath and outputPath from the activity.
        compressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The edit action is reported as soon as the task is queued, before it completes.
        EventTracker.getInstance().reportEditAction("压缩");
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    private void collapseList() {
        // Ignored while a run is in progress, so collapsed is toggled only by a completed
        // animation; reverse plays from 1 back to 0.
        if (expandAnimator.isRunning()) return;
        expandAnimator.reverse();
    }

    private void onCompressDone() {
        // The compressed file is registered before ShareActivity looks it up by path, and both
        // paths are passed so it can show the old and new sizes.
        VideoManager.VideoFile mediaInfo = VideoManager.getInstance().addFile(new File(outputPath));
        VideoListManager.getInstance().addRecordedVideo(mediaInfo);
        ShareActivity.startShare(this, inputPath, outputPath, ShareActivity.TYPE_COMPRESS);
        setResult(RESULT_OK);
        finish();
    }

    private void initList() {
        // -1 marks a missing extra, and the screen closes at once.
        startType = getIntent().getIntExtra("start_type", -1);
        if (startType == -1) {
            finish();
            return;
        }

        videoManager = VideoListManager.getInstance();
        gridView.setLayoutManager(new GridLayoutManager(this, 3));
        // Registering makes the singleton call refresh here; onDestroy clears the listener again.
        videoManager.setListener(this);
        gridAdapter = new CardAdapter(this, videoManager);
        gridAdapter.setListener(this);
        gridView.setAdapter(gridAdapter);

        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(listAdapter = new GroupAdapter(this, videoManager));
        listAdapter.setListener(this);

        // Starts at folder 0 with no filter, because the singleton keeps its state between
        // screens.
        videoManager.selectFolder(0);
        videoManager.clearFilter();
        countView.setText(videoManager.getCurrentFolderName());
        // If data is already loaded, the spinner is hidden now; otherwise the folder toggle stays
        // unclickable until refresh runs.
        if (videoManager.isLoaded()) {
            loadingView.setVisibility(View.GONE);
            toggleButton.setClickable(true);
        } else {
            toggleButton.setClickable(false);
        }
    }

    private void initExpandViews() {
        expandArea = findViewById(R.id.expand_area);
        countView = findViewById(R.id.count);
        arrowIcon = findViewById(R.id.icon_group);
        listView = findViewById(R.id.group_list);
        toggleButton = findViewById(R.id.folder_toggle);
        expandArea.setOnClickListener(this);
        toggleButton.setOnClickListener(this);

        // Animates a value from 0 to 1 over 300 ms; start() expands the list and reverse()
        // collapses it.
        expandAnimator = new ValueAnimator();
        expandAnimator.setDuration(300);
        expandAnimator.setFloatValues(0, 1);
        expandAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // At the start of an expand, collapsed is still true, so the views are made
                // visible before they fade and slide in.
                if (collapsed) {
                    listView.setVisibility(View.VISIBLE);
                    expandArea.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a collapse, collapsed is still false, so the views are hidden; the flag
                // then flips to name the state this run reached.
                if (!collapsed) {
                    listView.setVisibility(View.GONE);
                    expandArea.setVisibility(View.GONE);
                }
                collapsed = !collapsed;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // At f=0 the list is shifted down by its full height, the area is transparent and
                // the arrow sits at 0 degrees; at f=1 the list is in place, fully opaque, with the
                // arrow at -180. At f=0.5 a 400 px list is offset 200 px.
                float f = (float) expandAnimator.getAnimatedValue();
                expandArea.setAlpha(f);
                arrowIcon.setRotation(-f * 180);
                listView.setTranslationY(listView.getHeight() * (1 - f));
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.black_dark);
        setSupportActionBar(toolbar);
        setTitle(R.string.select_video);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the screen only when the folder list is hidden; otherwise it
                // collapses the list first.
                if (collapsed) {
                    finish();
                } else {
                    collapseList();
                }
            }
        });
    }

    private void initLayout() {
        initToolbar();
        gridView = findViewById(R.id.grid);
        emptyView = findViewById(R.id.empty);
        loadingView = findViewById(R.id.loading);
        initExpandViews();
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, true);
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

    @Override
    public void onItemClick(View view, int position) {
        // A folder row drops the filter, selects that folder, closes the search field and
        // collapses the list.
        if (view.getId() == R.id.group_row_item) {
            videoManager.clearFilter();
            videoManager.selectFolder(position);
            searchView.setIconified(true);
            if (!collapsed) {
                collapseList();
            }
        } else {
            // Any other view is a grid card; a null item at that position is ignored.
            VideoListManager.VideoItem mediaFile = videoManager.getItem(position);
            if (mediaFile == null) {
                return;
            }
            // Unknown startType values do nothing; type 4 compresses on this screen instead of
            // opening another one.
            switch (startType) {
                case 1:
                    CutVideoActivity.start(this, mediaFile.getPath());
                    break;
                case 2:
                    CropVideoActivity.start(this, mediaFile.getPath());
                    break;
                case 3:
                    RemoveWatermarkActivity.startActivityFor(this, mediaFile.getPath());
                    break;
                case 4:
                    inputPath = mediaFile.getPath();
                    startCompress();
                    break;
            }
        }
    }

    @Override
    public void refresh() {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(gridAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        countView.setText(videoManager.getCurrentFolderName());
        toggleButton.setClickable(true);
        gridAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful child screen closes this picker too.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // While the list is open, any click on the dimmed area or the toggle only collapses it.
        if (!collapsed) {
            collapseList();
            return;
        }

        if (v.getId() == R.id.folder_toggle) {
            // A second tap during the animation is ignored.
            if (expandAnimator.isRunning()) {
                return;
            }
            expandAnimator.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video);
        initLayout();
        initList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Without a SearchManager the search view gets no searchable info and no listeners.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnCloseListener(() -> {
                // Closing the search field removes the filter; returning false keeps the default
                // close behaviour.
                videoManager.clearFilter();
                return false;
            });
            // Only onQueryTextSubmit applies the filter. onQueryTextChange does nothing, and both return false.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    videoManager.filter(s);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The filter and listener live in the singleton, so both are cleared when this screen goes
        // away.
        if (videoManager != null) {
            videoManager.clearFilter();
            videoManager.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.sort_by);
            // Reset on each open so a dialog closed without a pick does not reuse the last choice.
            selectedIndex = -1;
            // -1 opens the dialog with nothing checked; which is an index into array_sort_title.
            builder.setSingleChoiceItems(R.array.array_sort_title, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK without a selection leaves the sort unchanged.
                    if (selectedIndex >= 0) {
                        videoManager.changeSort(selectedIndex);
                    }
                }
            });
            builder.show();
        }
        // Every item is reported as handled, not just the sort item.
        return true;
    }
}
