/*
 * Shows the transfer queue held in the shared static MainActivity.items list, and lets the user
 * refresh it, drop entries, cancel transfers or requeue entries. Every change to that list here is
 * made under a lock on the hosting activity. onRefresh then refills the TaskAdapter from the list
 * and shows an empty-state view when nothing is queued. The options menu is rebuilt each time it
 * is prepared, and the item ids it assigns are the cases onOptionsItemSelected switches on.
 * Cancelling sends a local broadcast that a running TransferService hears through the
 * CancelReceiver it registers.
 */
package com.brisazo.dsfile.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.TaskData;
import app.storage.ToastUtils;

import app.ui.dialog.TasksCancelListener;
import app.ui.dialog.TasksDismissListener;

import dsfile.adapter.TaskAdapter;

import com.brisazo.dsfile.MainActivity;
import com.brisazo.dsfile.R;

import java.util.ArrayList;
import java.util.Set;

public class TasksFragment extends Fragment implements TaskAdapter.OnRefreshTasks, TaskAdapter.TaskActionListener,
        SwipeRefreshLayout.OnRefreshListener {

    public Activity activity;
    public TextView header;
    public ImageView backButton;
    public SwipeRefreshLayout swipeRefresh;
    public RelativeLayout noItemView;
    public RecyclerView recyclerView;
    public TaskAdapter adapter;
    /**
     * Time in milliseconds of the last back press that showed the leave toast; it starts at 0, so
     * the first press always toasts.
     */
    public long lastBackPressTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored here because later methods use it as the queue lock and as the broadcast and
        // dialog context, so they need onCreate to have run first.
        activity = getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        header = rootView.findViewById(R.id.header);
        header.setMaxLines(1);
        header.setText(getString(R.string.tasks_title));

        backButton = rootView.findViewById(R.id.back);
        // This screen has no parent level, so the shared layout's back button is hidden.
        backButton.setVisibility(View.GONE);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark);

        noItemView = rootView.findViewById(R.id.noitemview);
        noItemView.setVisibility(View.GONE);

        recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TaskAdapter(getContext());
        // The adapter calls back into this fragment through both listener fields, so they are set
        // before the adapter is attached.
        adapter.refreshListener = this;
        adapter.actionListener = this;
        recyclerView.setAdapter(adapter);

        // Must run after swipeRefresh, noItemView and adapter are assigned, since onRefresh
        // touches all three.
        onRefresh();
        // Without this the menu callbacks below are not invoked and the four actions never appear.
        setHasOptionsMenu(true);

        return rootView;
    }

    public void cancelTransfers() {
        Intent intent = new Intent("action.transfer.cancel");
        // delivers the cancel broadcast to every matching local receiver
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // The broadcast goes out first so a running transfer can stop; the list is then cleared
        // under the same activity lock every other writer here takes.
        synchronized (activity) {
            MainActivity.items.clear();
        }
        onRefresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Ids come from onPrepareOptionsMenu: 1 refresh, 2 clear finished, 3 clear all, 4 retry
        // failed; any other id returns false so the host can handle it.
        switch (item.getItemId()) {
            case 1:
                onRefresh();
                break;
            case 2: {
                // Keeps only tasks whose status is not 5; e.g. statuses [1, 5, -1, 5] leave [1,
                // -1]. Clearing and refilling keeps the same list object that other classes
                // reference.
                ArrayList<TaskData> taskslist = new ArrayList<>();
                synchronized (activity) {
                    for (TaskData queuedTask : MainActivity.items) {
                        if (queuedTask.status != 5) {
                            taskslist.add(queuedTask);
                        }
                    }
                    MainActivity.items.clear();
                    MainActivity.items.addAll(taskslist);
                    taskslist.clear();
                }
                onRefresh();
                break;
            }
            case 3: {
                // If any task has status 3, the user must confirm first; otherwise the queue is
                // cancelled at once.
                boolean isRunning = false;
                synchronized (activity) {
                    for (TaskData queuedTask : MainActivity.items) {
                        if (queuedTask.status == 3) {
                            isRunning = true;
                            break;
                        }
                    }
                }
                if (isRunning) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.confirm_str));
                    builder.setMessage(getString(R.string.clear_all));
                    // Not cancelable, so the dialog closes only through its two buttons, each
                    // given a listener that holds this fragment.
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok_str),
                            new TasksDismissListener(this));
                    builder.setNegativeButton(getString(R.string.cancel_str),
                            new TasksCancelListener(this));
                    builder.show();
                } else {
                    cancelTransfers();
                }
                break;
            }
            case 4: {
                // Every task with status -1 is set to 1; e.g. [-1, 5, -1] becomes [1, 5, 1] and
                // sets requeued.
                boolean requeued = false;
                synchronized (activity) {
                    for (TaskData queuedTask : MainActivity.items) {
                        if (queuedTask.status == -1) {
                            queuedTask.status = 1;
                            requeued = true;
                        }
                    }
                }
                if (requeued) {
                    // One bundle holding a new, empty TaskData is sent under result code 1,
                    // however many tasks were reset; nothing is sent when none were.
                    TaskData data = new TaskData();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("task", data);
                    MainActivity.taskReceiver.send(1, bundle);
                }
                onRefresh();
                break;
            }
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu == null) {
            return;
        }
        // Group dividers need API 28; older devices show the items without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            menu.setGroupDividerEnabled(true);
        }
        // Clearing first stops repeated prepares from adding the items again; groups 1, 2 and 3
        // separate refresh, clearing and retry.
        menu.clear();
        menu.add(1, 1, 1, getString(R.string.action_refresh));
        menu.add(2, 2, 2, getString(R.string.action_clear_finish));
        menu.add(2, 3, 3, getString(R.string.action_clear_all));
        menu.add(3, 4, 4, getString(R.string.action_retry_failed));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRefresh() {
        // The spinner stops at once because the refresh only reads the in-memory queue.
        swipeRefresh.setRefreshing(false);
        if (MainActivity.items.size() > 0) {
            noItemView.setVisibility(View.GONE);
            // The adapter's list is refilled from the queue, so adds and removals in
            // MainActivity.items appear only after another refresh.
            adapter.items.clear();
            adapter.items.addAll(MainActivity.items);
            // tells the adapter's observers that the whole list changed
            adapter.notifyDataSetChanged();
        } else {
            noItemView.setVisibility(View.VISIBLE);
            adapter.items.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("RestrictedApi")
    public boolean handleBackKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils.showCenteredToast(activity, getString(R.string.check_to_leave_toast));
            } else {
                System.exit(0);
            }
        }
        return false;
    }
}
