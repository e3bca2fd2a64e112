/*
 * A dialog that can't be cancelled, which polls TransferManager every 200 ms while resumed and
 * shows done and total for the task named by its "task_id" argument. The Builder packs the id and
 * type into the arguments and shows it; onResume starts polling and onPause stops it. Once the
 * task leaves the running state, or is unknown, the dialog dismisses itself and reports to the
 * host: a toast on failure, otherwise the Listener callback for upload or download, success or
 * cancel. The cancel button asks TransferManager to cancel; the dialog stays until the task stops.
 */
package com.rentevio.ik.fm;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.webluo.ikv3.R;

/**
 * Shows the progress of a transfer task with a cancel button. When the task ends it closes and
 * tells the host activity (a Listener) whether the task succeeded or was canceled.
 */
public class TransferDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Milliseconds between polls of the task.
     */
    private static final long POLL_INTERVAL = 200;

    /**
     * The main looper makes update() touch the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable, so removeCallbacks in onPause can take back the pending poll.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };
    private long taskId;
    private int taskType;
    private ProgressBar progressBar;
    private TextView messageView;

    public static Builder createBuilder(Activity activity, FragmentManager fragmentManager) {
        return new Builder(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments must be set, as Builder.show does; reading the ids from them lets them
        // survive re-creation.
        taskId = args.getLong("task_id");
        taskType = args.getInt("task_type");
        // The back key and outside touches don't close it; it closes only through update().
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog, and the title is skipped
        // then.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(taskType == TransferTask.TYPE_UPLOAD ? R.string.fm_uploading : R.string.fm_downloading);
        }
        View view = inflater.inflate(R.layout.dialog_transfer, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.transfer_progress);
        messageView = (TextView) view.findViewById(R.id.transfer_message);
        view.findViewById(R.id.transfer_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first update runs at once; from then on update() schedules itself while the task
        // runs.
        update();
    }

    @Override
    public void onPause() {
        // No polling while paused; onResume restarts it, and a task that ended meanwhile is
        // reported then.
        handler.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        TransferManager.getInstance().cancel(taskId);
        // Disabling the button stops repeated cancels; the outcome arrives through update() once
        // the task stops.
        v.setEnabled(false);
    }

    private void update() {
        TransferTask task = TransferManager.getInstance().getTask(taskId);
        // An id that TransferManager doesn't hold, such as the 0 it returns when there was nothing
        // to transfer, just closes the dialog without a report.
        if (task == null) {
            dismissAllowingStateLoss();
            return;
        }
        // A maximum of at least 1 keeps the bar valid when the total is 0; 3 done of 10 fills 30%.
        progressBar.setMax(Math.max(task.getTotal(), 1));
        progressBar.setProgress(task.getDone());
        messageView.setText(getString(R.string.fm_transfer_progress, task.getDone(), task.getTotal()));
        if (task.getState() == TransferTask.STATE_RUNNING) {
            // Polls again only while running, so each update schedules at most one next poll.
            handler.postDelayed(poll, POLL_INTERVAL);
            return;
        }
        // Dismissing while allowing state loss lets the dialog close even after the activity has
        // saved its state.
        dismissAllowingStateLoss();
        Activity host = getActivity();
        // A failed task gets only a toast; the Listener hears nothing of it.
        if (task.getState() == TransferTask.STATE_FAILED) {
            Toast.makeText(host, R.string.fm_transfer_failed, Toast.LENGTH_SHORT).show();
        } else if (host instanceof Listener) {
            Listener listener = (Listener) host;
            // Any state other than running, failed or succeeded is reported as canceled.
            boolean succeeded = task.getState() == TransferTask.STATE_SUCCEEDED;
            // The task's own type picks the callback; the taskType argument only picks the title.
            if (task.getType() == TransferTask.TYPE_UPLOAD) {
                if (succeeded) {
                    listener.onUploadSucceeded(task);
                } else {
                    listener.onUploadCanceled(task);
                }
            } else if (succeeded) {
                listener.onDownloadSucceeded(task);
            } else {
                listener.onDownloadCanceled(task);
            }
        }
    }

    public interface Listener {
        void onDownloadSucceeded(TransferTask task);

        void onUploadSucceeded(TransferTask task);

        void onDownloadCanceled(TransferTask task);

        void onUploadCanceled(TransferTask task);
    }

    /**
     * Collects the arguments; show() adds the dialog under the tag.
     */
    public static class Builder {
        private final Activity activity;
        private final Bundle args = new Bundle();
        private String tag;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTaskId(long taskId) {
            args.putLong("task_id", taskId);
            return this;
        }

        public Builder setTaskType(int taskType) {
            args.putInt("task_type", taskType);
            return this;
        }

        /** Sets the tag. */
        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Shows the dialog. */
        public TransferDialog show() {
            TransferDialog dialog = new TransferDialog();
            dialog.setArguments(args);
            // This is a framework DialogFragment, so it is shown through the activity's framework
            // FragmentManager.
            dialog.show(activity.getFragmentManager(), tag);
            return dialog;
        }
    }
}
