/*
 * Shows transfer tasks as RecyclerView rows, each with an icon, a title, a status line and a
 * progress bar. The title joins a label for task.mode (1 for upload, 2 for download) with the
 * source file name. task.status picks the look: 1 waiting, 2 started, 3 transferring with byte
 * counts, 4 uncompressing, 5 complete with the destination, and any other value an error with the
 * destination. The items list is public and is filled by outside code; this class never calls a
 * notify method, so code that changes items must notify the adapter itself.
 */
package dsfile.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.TaskData;
import app.storage.StorageFileUtils;

import com.brisazo.dsfile.R;
import com.brisazo.dsfile.ui.fragment.TasksFragment;

import java.util.ArrayList;

// タスクアダプター
public class TaskAdapter extends RecyclerView.Adapter {
    /**
     * Used for string lookups and for the byte formatting in the status line.
     */
    public final Context context;

    // タスクリスト
    public final ArrayList<TaskData> items = new ArrayList<>();

    /**
     * Starts with an empty items list; rows appear only after a caller fills items and notifies
     * the adapter.
     */
    public TaskAdapter(Context context) {
        this.context = context;
    }

    // 長押しリスナーインターフェース
    public interface TaskActionListener {
    }

    // ビューホルダー
    public class TaskViewHolder extends RecyclerView.ViewHolder {
        /**
         * The views are looked up once per holder; onBindViewHolder sets their content for each
         * task.
         */
        public final ImageView icon;
        public final TextView title;
        public final TextView status;
        public final ProgressBar progress;

        // コンストラクタ
        public TaskViewHolder(View itemView) {
            super(itemView);

            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // フォーカス変更
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                // クリック
                @Override
                public void onClick(View v) {
                    OnRefreshTasks listener = outerAdapter().refreshListener;
                    if (listener != null) {
                        // 位置を取得するのみ
                        getAdapterPosition();
                        TasksFragment fragment = (TasksFragment) listener;
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                // 長押し
                @Override
                public boolean onLongClick(View v) {
                    TaskActionListener listener = outerAdapter().actionListener;
                    if (listener != null) {
                        // 位置を取得するのみ
                        getAdapterPosition();
                    }
                    // Always returns false, so the long press is never consumed here.
                    return false;
                }
            });

            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            status = itemView.findViewById(R.id.status);
            progress = itemView.findViewById(R.id.progress);
        }

        // 外側アダプタ
        private TaskAdapter outerAdapter() {
            return TaskAdapter.this;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_item, parent, false);
        // Rows can be focused by keyboard or D-pad but not by touch, so a tap clicks at once.
        view.setFocusableInTouchMode(false);
        view.setFocusable(true);
        view.setClickable(true);
        view.setLongClickable(true);
        return (new TaskViewHolder(view));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TaskViewHolder taskViewHolder = (TaskViewHolder) viewHolder;

        float density = context.getResources().getDisplayMetrics().density;
        TaskData task = items.get(position);

        // タイトル
        String titleText = "";
        String modeLabel = "";
        // A mode other than 1 or 2 leaves the label empty, so the title then starts with ": "
        // before the file name.
        switch (task.mode) {
            case 1:
                // アップロード
                modeLabel = getString(R.string.menu_upload);
                break;
            case 2:
                // ダウンロード
                modeLabel = getString(R.string.menu_download);
                break;
        }
        // Only the file name part of srcFile is shown; the same text serves as the spoken
        // description.
        titleText = modeLabel + ": " + StorageFileUtils.getFileName(task.srcFile);
        taskViewHolder.title.setText(titleText);
        taskViewHolder.title.setContentDescription(titleText);

        // ステータス
        String statusText = "";
        // a reused holder may still describe another task's destination
        taskViewHolder.status.setContentDescription(null);
        // Each branch sets the icon, the status text and the progress bar, because a reused holder
        // still shows the previous task's values.
        switch (task.status) {
            case 1:
                // 待機
                taskViewHolder.icon.setImageResource(R.drawable.task_wait);
                taskViewHolder.icon.setContentDescription(getString(R.string.icon_desc) + "wait");
                statusText = getString(R.string.task_waiting);
                taskViewHolder.status.setText(statusText);
                taskViewHolder.progress.setVisibility(View.GONE);
                // The bar is reset to 0 as well as hidden, so a row that later shows it does not
                // flash an old value.
                taskViewHolder.progress.setProgress(0);
                break;
            case 2:
                // 開始
                taskViewHolder.icon.setImageResource(R.drawable.task_progress);
                taskViewHolder.icon.setContentDescription(getString(R.string.icon_desc) + "start");
                statusText = getString(R.string.task_processing);
                taskViewHolder.status.setText(statusText);
                taskViewHolder.progress.setVisibility(View.GONE);
                taskViewHolder.progress.setProgress(0);
                break;
            case 3:
                // 処理中
                taskViewHolder.icon.setImageResource(R.drawable.task_progress);
                taskViewHolder.icon.setContentDescription(
                        getString(R.string.icon_desc) + "process");
                statusText = "";
                int percent = 0;
                // A total of 0 or less (not known yet) shows only the bytes so far and hides the bar.
                if (task.total <= 0) {
                    taskViewHolder.progress.setVisibility(View.GONE);
                    // Only the bytes moved so far are known, so the text is that size followed by
                    // the processing label.
                    statusText += Formatter.formatFileSize(context, task.transferred)
                            + " " + getString(R.string.task_processing);
                    taskViewHolder.status.setText(statusText);
                } else if (task.total > 0) {
                    // The count is multiplied by 100 before dividing so that integer division
                    // keeps the percentage. For example, 512 of 2048 bytes gives 51200 / 2048 =
                    // 25; 1023 of 2048 gives 102300 / 2048 = 49.95, which truncates to 49.
                    percent = (int) (task.transferred * 100 / task.total);
                    statusText += "(";
                    statusText += Formatter.formatFileSize(context, task.transferred);
                    statusText += " / ";
                    statusText += Formatter.formatFileSize(context, task.total);
                    statusText += ") ";
                    statusText += getString(R.string.task_processing);
                    taskViewHolder.status.setText(statusText);
                    taskViewHolder.progress.setVisibility(View.VISIBLE);
                    taskViewHolder.progress.setProgress(percent);
                }
                break;
            // A finished task shows where its output went; the bar is hidden and keeps whatever
            // value it last had.
            case 5:
                // 完了
                taskViewHolder.icon.setImageResource(R.drawable.task_complete);
                taskViewHolder.icon.setContentDescription(
                        getString(R.string.icon_desc) + "complete");
                statusText = getString(R.string.destpath_str) + ": " + task.dstPath;
                taskViewHolder.status.setText(statusText);
                taskViewHolder.status.setContentDescription(
                        getString(R.string.destpath_str) + ": " + task.dstPath);
                taskViewHolder.progress.setVisibility(View.GONE);
                break;
            case 4:
                // 解凍
                taskViewHolder.icon.setImageResource(R.drawable.task_progress);
                taskViewHolder.icon.setContentDescription(
                        getString(R.string.icon_desc) + "uncompress");
                // Without a known total the text is only the uncompress label, but the bar stays
                // visible at 0 instead of being hidden as it is for status 3.
                int percent2 = 0;
                statusText = "";
                if (task.total > 0) {
                    percent2 = (int) (task.transferred * 100 / task.total);
                    statusText = "(";
                    statusText += Formatter.formatFileSize(context, task.transferred);
                    statusText += " / ";
                    statusText += Formatter.formatFileSize(context, task.total);
                    statusText += ") ";
                }
                statusText += getString(R.string.task_uncompress);
                taskViewHolder.status.setText(statusText);
                taskViewHolder.progress.setVisibility(View.VISIBLE);
                taskViewHolder.progress.setProgress(percent2);
                break;
            // Any status other than 1 to 5, including 0 and negative values, is shown as a failure
            // with the destination path.
            default:
                // エラー
                taskViewHolder.icon.setImageResource(R.drawable.task_error);
                taskViewHolder.icon.setContentDescription(
                        getString(R.string.icon_desc) + "fail");
                statusText = getString(R.string.destpath_str) + ": " + task.dstPath;
                taskViewHolder.status.setText(statusText);
                taskViewHolder.status.setContentDescription(
                        getString(R.string.destpath_str) + ": " + task.dstPath);
                taskViewHolder.progress.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        TaskViewHolder taskViewHolder = (TaskViewHolder) viewHolder;
    }

    // 長押しリスナー
    public TaskActionListener actionListener;

    // クリックリスナーインターフェース
    public interface OnRefreshTasks {
    }

    // クリックリスナー
    public OnRefreshTasks refreshListener;

    /**
     * Shortcut for the context's string lookup, used for labels and icon descriptions.
     */
    public final String getString(int stringId) {
        return context.getString(stringId);
    }
}
