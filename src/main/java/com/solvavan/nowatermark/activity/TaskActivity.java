/*
 * Lets the user paste a video link, parse it and download the result, and lists every download job
 * with its current state. A tap on the parse button sends the trimmed text to VideoParser behind a
 * cancellable loading dialog, and its answer arrives in onParsed or onError. A successful parse
 * becomes a new job in DownloadManager. The activity listens to that manager: job changes redraw
 * the list, and progress reports fill the percents map that TaskHolder reads when it binds a row.
 * Rows index straight into the manager's job collection, both for display and for the delete and
 * preview taps.
 */
package com.solvavan.nowatermark.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.dao.DownloadTask;
import com.solvavan.nowatermark.data.EventTracker;
import com.solvavan.nowatermark.data.VideoParser;
import com.solvavan.nowatermark.data.download.DownloadJob;
import com.solvavan.nowatermark.data.download.DownloadManager;
import com.solvavan.nowatermark.data.download.ProgressListener;
import com.solvavan.nowatermark.data.download.TaskChangeListener;
import com.solvavan.nowatermark.dialog.EmptyDialogCallback;
import com.solvavan.nowatermark.dialog.LoadingDialog;
import com.solvavan.nowatermark.dialog.MessageDialog;
import com.solvavan.nowatermark.transfer.AppUtils;

/**
 * My works: a pasted link is parsed by VideoParser and its video downloaded by DownloadManager,
 * whose jobs are listed with their states.
 */
public class TaskActivity extends BaseActivity implements View.OnClickListener,
        VideoParser.ParseListener, TaskChangeListener, ProgressListener {
    private EditText inputView;
    private LoadingDialog loadingDialog;
    private VideoParser parser;
    private DownloadManager downloadManager;
    private TaskAdapter adapter;
    // DownloadJob keeps no progress, so the percent of each task id is kept here.
    private LongSparseArray<Integer> percents = new LongSparseArray<>();

    /**
     * Opens this screen from any activity; it takes no extras.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, TaskActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.tool_my_works);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The parser reports back to this activity, so the listener is set before the button can
        // start any parse.
        parser = new VideoParser();
        parser.setListener(this);
        inputView = findViewById(R.id.et_link);
        // When there is no description, the hint from the layout stays.
        String desc = parser.getSupportedDesc();
        if (!TextUtils.isEmpty(desc)) {
            inputView.setHint(desc);
        }
        findViewById(R.id.btn_parse).setOnClickListener(this);

        // From here on, every job change redraws the list and every progress report updates
        // percents; onDestroy detaches both listeners.
        downloadManager = DownloadManager.getInstance();
        downloadManager.addChangeListener(this);
        downloadManager.addProgressListener(this);
        RecyclerView listView = findViewById(R.id.recycler_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter = new TaskAdapter());
    }

    @Override
    public void onClick(View v) {
        // Surrounding whitespace is trimmed first, so a blank or space-only field shows the
        // empty-link toast and starts nothing.
        String content = inputView.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            AppUtils.showToast(R.string.task_empty);
            return;
        }
        // The loading dialog is built once and reused for later parses; cancelling it stops the
        // running parse through cancelTask.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    parser.cancelTask();
                }
            });
        }
        loadingDialog.show();
        parser.parse(content);
    }

    @Override
    public void onParsed(VideoParser.ParseResult result) {
        // Both outcomes dismiss the dialog and report to EventTracker, but only success creates a
        // download task, using the parsed video url and title.
        loadingDialog.dismiss();
        EventTracker.getInstance().reportParseResult(true);
        downloadManager.createTask(result.getVideoUrl(), result.getTitle());
    }

    @Override
    public void onError(int error, String content) {
        loadingDialog.dismiss();
        EventTracker.getInstance().reportParseResult(false);
        AppUtils.showToast(R.string.task_parse_failed);
    }

    @Override
    public void onChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onProgress(long id, int progress, int total) {
        // Multiplying as a long keeps large byte counts from overflowing: 30,000,000 of 60,000,000
        // gives 50, where int math would already overflow at 3,000,000,000. A zero or negative
        // total gives 0.
        percents.put(id, total > 0 ? (int) (progress * 100L / total) : 0);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops the download manager from calling back into a destroyed activity.
        downloadManager.removeChangeListener(this);
        downloadManager.clearProgressListeners();
        super.onDestroy();
    }

    /**
     * The job is removed only after the user confirms in the dialog; dismissing the dialog keeps
     * it.
     */
    private void confirmRemove(final DownloadJob job) {
        MessageDialog dialog = new MessageDialog(this, R.string.confirm_delete);
        dialog.setCallback(new EmptyDialogCallback<Void>() {
            @Override
            public void onConfirm(Void data) {
                downloadManager.removeJob(job);
            }
        });
        dialog.show();
    }

    /**
     * Position n is the job at index n of downloadManager.getJobs(). Every change does a full
     * notifyDataSetChanged, so each bind reads the collection afresh.
     */
    class TaskAdapter extends RecyclerView.Adapter<TaskHolder> {
        @Override
        public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TaskHolder(getLayoutInflater().inflate(R.layout.item_task, parent, false));
        }

        @Override
        public void onBindViewHolder(TaskHolder holder, int position) {
            holder.onBind(downloadManager.getJobs().valueAt(position).getTask());
        }

        @Override
        public int getItemCount() {
            return downloadManager.getJobs().size();
        }
    }

    class TaskHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView stateView;

        TaskHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            stateView = itemView.findViewById(R.id.state);
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.delete).setOnClickListener(this);
        }

        void onBind(DownloadTask task) {
            titleView.setText(task.getBody());
            // States 1, 3 and 4 show as downloading, done and failed, and any other value shows as
            // waiting. A downloading task with no progress report yet shows 0 percent.
            switch (task.getState()) {
                case 1:
                    stateView.setText(getString(R.string.task_downloading, percents.get(task.getTaskId(), 0)));
                    break;
                case 3:
                    stateView.setText(R.string.task_done);
                    break;
                case 4:
                    stateView.setText(R.string.task_failed);
                    break;
                default:
                    stateView.setText(R.string.task_waiting);
            }
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes back when the row is no longer bound to adapter data, for example
            // just after a removal, so the tap is dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            DownloadJob job = downloadManager.getJobs().valueAt(position);
            if (v.getId() == R.id.delete) {
                confirmRemove(job);
            } else if (job.getTask().getState() == 3) {
                VideoPreviewActivity.start(TaskActivity.this, job.getFile().getAbsolutePath());
            }
        }
    }
}
