/*
 * Receives task updates from TransferService on the handler's thread. It keeps the host activity's
 * task list in step, starts the next waiting task, and redraws the matching row in TasksFragment.
 * Result code 1 carries list changes and queue decisions, and every result code updates the
 * visible row. The host must be a MainActivity and must be set before results arrive; otherwise
 * they are dropped. Inside the result-code-1 branch, each access to act.items holds the activity's
 * lock.
 */
package app.storage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.model.TaskData;

import com.brisazo.dsfile.MainActivity;
import com.brisazo.dsfile.R;
import com.brisazo.dsfile.ui.fragment.TasksFragment;
import com.brisazo.dsfile.util.TransferService;

import java.util.ArrayList;

public class TaskReceiver extends ResultReceiver
{
	/**
	 * onReceiveResult casts this to MainActivity, so any other ReceiverHost fails with
	 * ClassCastException.
	 */
	public ReceiverHost host;
	
	public interface ReceiverHost
	{
		
	}
	
	public TaskReceiver(Handler handler)
	{
		super(handler);
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		if (this.host == null) return;
		
		MainActivity act = (MainActivity)host;
		boolean taskRunning = false;
		int idx = -1;
		// Results without a "task" parcelable are ignored.
		TaskData task = resultData.getParcelable("task");
		if (task == null) return;
		// 状態: 1=待機, 2=開始, 3=処理中, 4=解凍, 5=完了, -1=失敗, -2=フォルダ権限要求
		int stat = task.status;
		if (resultCode == 1) {
			// Status 1 appends a new task. Any other non-zero status copies the progress fields
			// into the entry with the same id, and status 0 changes nothing.
			if (stat == 1) {
				synchronized(act) {
					act.items.add(task);
				}
			} else if (stat != 0) {
				synchronized(act) {
					for (int i = 0; i < act.items.size(); i++) {
						TaskData t = act.items.get(i);
						if (t.id != task.id) continue;
						t.status = task.status;
						t.total = task.total;
						t.transferred = task.transferred;
						break;
					}
				}
			}
			// For example, statuses [5, 1, 1] give idx 1 and start that item. [5, 3, 1] finds the
			// running item first and starts nothing. [5, -1] has neither, so the completion toast
			// appears.
			synchronized(act) {
				// 先頭から見て、実行中より先に待機タスクがあればそれを次に実行する
				for (int i = 0; i < act.items.size(); i++) {
					int s = act.items.get(i).status;
					if (s == 2 || s == 3 || s == 4) {
						taskRunning = true;
						break;
					}
					if (s == 1) {
						idx = i;
						break;
					}
				}
			}
			if (!taskRunning) {
				if (idx >= 0) {
					synchronized(act) {
						TaskData wait = act.items.get(idx);
						// The status is set to 2 before the service is started, so later scans
						// count this task as running.
						wait.status = 2;
						Intent intent = new Intent(act, TransferService.class);
						// Passing the shared receiver makes the service report this task's
						// progress back here.
						intent.putExtra("receiver", MainActivity.taskReceiver);
						intent.putExtra("task", wait);
						TransferService.enqueueTransfer(act, intent);
						
					}
				} else {
					ToastUtils.showCenteredToast(act, act.getString(R.string.task_complete));
				}
			}
			// The error toast appears only when the service supplied a non-empty message.
			if (stat == -1 && !task.errMsg.equals("")) {
				ToastUtils.showCenteredToast(act, act.getString(R.string.task_error) + ": " + task.errMsg);
			} else if (stat == -2) {
				StorageFileUtils.requestFolderAccess(act);
			}
		}
		// The row refresh below runs for every result code, not only 1.
		Fragment f = act.getSupportFragmentManager().getPrimaryNavigationFragment();
		if (f == null) return;
		for (Fragment pf : f.getChildFragmentManager().getFragments()) {
			if (pf instanceof TasksFragment) {
				TasksFragment frag = (TasksFragment)pf;
				// A newly queued task has no row yet, so the whole list is reloaded.
				if (stat == 1) {
					frag.onRefresh();
					continue;
				}
				ArrayList<TaskData> taskList = MainActivity.items;
				
				int pos = -1;
				for (int i = 0; i < taskList.size(); i++) {
					// pos is reset on each pass, so it ends at -1 when no id matches.
					pos = taskList.get(i).id == task.id ? i : -1;
					if (pos >= 0) break;
				}
				
				if (pos < 0) continue;
				RecyclerView.ViewHolder vh = frag.recyclerView.findViewHolderForAdapterPosition(pos);
				// A row that is off-screen or not yet laid out has no view holder, so the list is
				// refreshed instead.
				if (vh == null) {
					frag.onRefresh();
					continue;
				}
				View view = vh.itemView;
				ImageView image = view.findViewById(R.id.icon);
				TextView desc = view.findViewById(R.id.status);
				ProgressBar bar = view.findViewById(R.id.progress);
				int val = 0;
				// The list entry is updated again here without the lock. For result codes other
				// than 1, this is the only place it changes.
				taskList.get(pos).status = task.status;
				taskList.get(pos).total = task.total;
				taskList.get(pos).transferred = task.transferred;
				// A continue inside a case moves to the next fragment and skips the shared
				// setProgress at the end.
				switch(task.status) {
					case 1:
						// 待機
						image.setImageResource(R.drawable.task_wait);
						image.setContentDescription(frag.getString(R.string.icon_desc) + "wait");
						desc.setText(frag.getString(R.string.task_waiting));
						bar.setVisibility(ProgressBar.GONE);
						val = 0;
						break;
					case 2:
						// タスク開始
						image.setImageResource(R.drawable.task_progress);
						image.setContentDescription(frag.getString(R.string.icon_desc) + "start");
						desc.setText(frag.getString(R.string.task_processing));
						bar.setVisibility(ProgressBar.GONE);
						val = 0;
						break;
					case 3:
						image.setImageResource(R.drawable.task_progress);
						image.setContentDescription(frag.getString(R.string.icon_desc) + "process");
						StringBuilder str = new StringBuilder();
						long total = task.total;
						if (total < 0) {
							// サイズ不明
							str.append(Formatter.formatFileSize(frag.getContext(), task.transferred));
							str.append(" ");
							str.append(frag.getString(R.string.task_processing));
							desc.setText(str.toString());
							bar.setVisibility(ProgressBar.GONE);
							continue;
						}
						// A total of exactly 0 leaves the row unchanged, which avoids dividing by
						// zero below.
						if (total <= 0) {
							continue;
						}
						// For example, 5,242,880 of 20,971,520 bytes gives 5242880 * 100 /
						// 20971520 = 25. The product is taken in long, so large files do not
						// overflow int.
						val = (int)(task.transferred * 100 / total);
						str.append("(");
						str.append(Formatter.formatFileSize(frag.getContext(), task.transferred));
						str.append(" / ");
						str.append(Formatter.formatFileSize(frag.getContext(), task.total));
						str.append(") ");
						str.append(frag.getString(R.string.task_processing));
						desc.setText(str.toString());
						bar.setVisibility(ProgressBar.VISIBLE);
						break;
					case 4:
						// 解凍処理
						image.setImageResource(R.drawable.task_progress);
						image.setContentDescription(frag.getString(R.string.icon_desc) + "uncompress");
						val = 0;
						StringBuilder descText = new StringBuilder();
						// The percentage and byte counts are shown only when the extraction size
						// is known; otherwise the bar is shown at 0.
						if (task.total > 0) {
							val = (int)(task.transferred * 100 / task.total);
							descText.append("(");
							descText.append(Formatter.formatFileSize(frag.getContext(), task.transferred));
							descText.append(" / ");
							descText.append(Formatter.formatFileSize(frag.getContext(), task.total));
							descText.append(") ");
						}
						descText.append(frag.getString(R.string.task_uncompress));
						desc.setText(descText.toString());
						bar.setVisibility(ProgressBar.VISIBLE);
						break;
					case 5:
						// 完了
						image.setImageResource(R.drawable.task_complete);
						image.setContentDescription(frag.getString(R.string.icon_desc) + "complete");
						desc.setText(frag.getString(R.string.destpath_str) + ": " + task.dstPath);
						desc.setContentDescription(frag.getString(R.string.destpath_str) + ": " + task.dstPath);
						bar.setVisibility(ProgressBar.GONE);
						continue;
					default:
						// タスク失敗
						image.setImageResource(R.drawable.task_error);
						image.setContentDescription(frag.getString(R.string.icon_desc) + "fail");
						desc.setText(frag.getString(R.string.destpath_str) + ": " + task.dstPath);
						desc.setContentDescription(frag.getString(R.string.destpath_str) + ": " + task.dstPath);
						bar.setVisibility(ProgressBar.GONE);
						// result code 1 has asked for folder access above
						if (task.status == -2 && resultCode != 1) {
							StorageFileUtils.requestFolderAccess(frag.getActivity());
						}
						continue;
				}
				bar.setProgress(val);
			}
		}
		
	}
}
