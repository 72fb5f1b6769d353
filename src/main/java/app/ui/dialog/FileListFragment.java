/*
 * Shows a list of FileHolder entries in a RecyclerView, along with a swipe-to-refresh layout, a
 * header holding the current path, a back button and an options menu for sorting. onCreate
 * captures the activity and MIME registry. onCreateView then builds the views, routes the
 * adapter's item, long-click and menu callbacks back here, and builds the sort comparator, so the
 * view must exist before setFileList or applySortSettings reach the adapter. fileItems is one list
 * shared with the adapter, refilled and sorted in place. Sort choices go into the static
 * MainActivity.sortSettings and are saved with Hawk, while each fragment compares against its own
 * copy.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.media.MimeTypeRegistry;
import app.model.FileHolder;
import app.model.SortSettingData;
import app.storage.ApiClient;
import app.storage.ResultCallback;
import com.orhanobut.hawk.Hawk;
import dsfile.adapter.FileListAdapter;
import com.brisazo.dsfile.DSfileApplication;
import com.brisazo.dsfile.MainActivity;
import com.brisazo.dsfile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileListFragment extends Fragment implements FileListAdapter.ItemClickListener, FileListAdapter.ItemLongClickListener, FileListAdapter.MenuClickListener, FileListAdapter.BackPressListener, SwipeRefreshLayout.OnRefreshListener, ResultCallback {
    /**
     * The activity's support FragmentManager, set in onCreateView; while it is null, setLoading
     * flags loading but shows no overlay.
     */
    public FragmentManager fragmentManager;
    /**
     * This same instance is handed to the adapter, so it is only changed in place (clear, addAll,
     * sort) and never reassigned.
     */
    public ArrayList<FileHolder> fileItems = new ArrayList<>();
    /**
     * Saved by onCreateOptionsMenu and reused by onPrepareOptionsMenu; it is null until the first
     * of those calls.
     */
    public MenuInflater menuInflater;
    public ImageView backButton;
    public RelativeLayout noItemView;
    /**
     * A new overlay is created at each start of loading; removal uses the most recently created
     * one.
     */
    public ProgressFragment progressFragment;
    /**
     * Holds the current path; exactly "/" means root for isRootPath.
     */
    public TextView headerText;

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public FileListAdapter adapter;

    public MimeTypeRegistry mimeTypeRegistry;
    /**
     * Set in onCreate from getActivity; onCreateView casts it to both AppCompatActivity and
     * MainActivity, so the host must be a MainActivity.
     */
    public Activity activity;
    /**
     * Private copy that sortComparator reads; changing MainActivity.sortSettings alone does not
     * re-sort until applySortSettings replaces this copy.
     */
    public SortSettingData sortSettings;
    public Comparator<FileHolder> sortComparator;

    public String pendingName;
    public long lastBackPressMillis;
    public static final String TAG = FileListFragment.class.getSimpleName();
    public long dpadRightDownTime = 0L;
    public boolean loading = false;
    public boolean selectionMode = false; // 파일 선택모드

    /**
     * Tells the adapter the new mode and asks the activity to rebuild the options menu so it can
     * follow the mode.
     */
    public void setSelectionMode(boolean flag) {
        // Only leaving the mode clears the checks, so entering it again starts with nothing
        // selected; turning it on keeps existing checks.
        if (!flag) {
            for (FileHolder holder : this.fileItems) {
                holder.checked = false;
            }
        }
        this.selectionMode = flag;
        adapter.setSelectionMode(this.selectionMode);
        activity.invalidateOptionsMenu();
    }

    /**
     * Counts items whose checked flag is set, so three items with two checked give 2 and an empty
     * list gives 0.
     */
    public int countSelected() {
        int cnt = 0;
        for (FileHolder item : this.fileItems) {
            if (item.checked == true) cnt++;
        }
        return cnt;
    }

    public void setLoading(boolean value) {
        // Repeating the current value does nothing, so two setLoading(true) calls add only one
        // overlay.
        if (this.loading == value) return;
        this.loading = value;
        try {
            if (loading == true) {
                // show the progress overlay unless the swipe indicator is already spinning
                if ((swipeRefresh != null) && (swipeRefresh.isRefreshing() == false)) {
                    if (fragmentManager != null) {
                        // The overlay goes into R.id.nav_host_fragment, the activity's container,
                        // so it covers more than this fragment's own view.
                        progressFragment = new ProgressFragment();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(R.id.nav_host_fragment, this.progressFragment, null);
                        transaction.commit();
                    }
                }
            } else {
                // The swipe indicator is stopped too, since loading begun by a swipe never got an
                // overlay.
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                if (fragmentManager != null) {
                    if (progressFragment != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(progressFragment);
                        transaction.commit();
                    }
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        this.headerText = (TextView) view.findViewById(R.id.header);
        this.headerText.setMaxLines(1);
        // The header starts at "/", so isRootPath is true and the back button stays hidden until a
        // path is shown.
        this.headerText.setText("/");
        this.backButton = (ImageView) view.findViewById(R.id.back);
        this.backButton.setVisibility(View.GONE);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Needs onCreate to have run first, since that is where activity is set.
        this.fragmentManager = ((AppCompatActivity) this.activity).getSupportFragmentManager();
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark);
        this.noItemView = (RelativeLayout) view.findViewById(R.id.noitemview);
        this.noItemView.setVisibility(View.GONE);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        // The adapter receives fileItems itself, which is why later updates change that list in
        // place.
        this.adapter = new FileListAdapter(getContext(), this.fileItems);
        this.adapter.itemClickListener = this;
        this.adapter.itemLongClickListener = this;
        this.adapter.menuClickListener = this;
        this.adapter.imageLoader = ((MainActivity) this.activity).requestManager;
        this.recyclerView.setAdapter(this.adapter);
        // Starts from a copy of the shared settings as they are when the view is created.
        this.sortSettings = new SortSettingData(MainActivity.sortSettings);
        // directories first, then by the selected field and direction
        this.sortComparator = new Comparator<FileHolder>() {
            public int compare(FileHolder lhs, FileHolder rhs) {
                if ((lhs.directory == true) && (rhs.directory == false)) return -1;
                if ((lhs.directory == false) && (rhs.directory == true)) return 1;
                // With sortBy 1 and sortDir 1, "b.txt" and "A.txt" sort as A.txt then b.txt
                // because case is ignored; any sortDir other than 1 negates the result to reverse
                // it. sortBy 2 compares lastModified, 3 compares extension, and any other value
                // returns 0, so only directories-first ordering applies and Collections.sort,
                // being stable, keeps the rest in their order.
                if (sortSettings.sortBy == 2) {
                    if (sortSettings.sortDir == 1) {
                        return Long.compare(lhs.lastModified, rhs.lastModified);
                    }
                    return -Long.compare(lhs.lastModified, rhs.lastModified);
                } else if (sortSettings.sortBy == 1) {
                    if (sortSettings.sortDir == 1) {
                        return lhs.fileName.compareToIgnoreCase(rhs.fileName);
                    }
                    return -lhs.fileName.compareToIgnoreCase(rhs.fileName);
                } else if (sortSettings.sortBy == 3) {
                    if (sortSettings.sortDir == 1) {
                        return lhs.extension.compareToIgnoreCase(rhs.extension);
                    }
                    return -lhs.extension.compareToIgnoreCase(rhs.extension);
                }
                return 0;
            }
        };
        // Without this the options menu callbacks below are not called for this fragment.
        this.setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here because onCreate runs before onCreateView, which casts this activity.
        this.activity = getActivity();
        this.mimeTypeRegistry = DSfileApplication.mimeTypes;
    }

    public void onRefresh() {
        // Ignored while loading; otherwise it only leaves selection mode.
        if (this.loading == true) return;
        if (this.selectionMode == true) {
            setSelectionMode(false);
        }
    }

    public void onCreateFolder() {
        // nothing
    }

    //ItemClickListener
    @Override
    public void onItemClick(View view, int position) {
        if (this.loading == true) return;
        // In selection mode the row's checkbox and the item's checked flag flip together and the
        // menu is rebuilt; outside selection mode a click does nothing. position indexes
        // fileItems, the list the adapter shares.
        if (this.selectionMode == true) {
            CheckBox checkbox = ((CheckBox) view.findViewById(R.id.checkbox));
            boolean check = true;
            if (checkbox.isChecked()) {
                check = false;
            }
            checkbox.setChecked(check);
            fileItems.get(position).checked = check;
            activity.invalidateOptionsMenu();
            return;
        }
    }

    //ItemLongClickListener
    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returning true consumes the long press so nothing else handles it.
        return true;
    }

    public void onResume() {
        super.onResume();
        Activity localActivity = getActivity();
        // getActivity can be null when the fragment is detached, hence the check before rebuilding
        // the menu.
        if (localActivity != null) {
            localActivity.invalidateOptionsMenu();
        }
    }

    //BackPressListener
    @Override
    public void onBackPressed() {
        // Ignored while loading; in selection mode a press only leaves the mode, and otherwise it
        // does nothing.
        if (this.loading == true) return;
        // 선택모드 처리
        if (this.selectionMode == true) {
            setSelectionMode(false);
            return;
        }
    }

    public boolean isRootPath() {
        // Only the exact text "/" counts as root, so "/storage/" or empty text is not root.
        if (this.headerText.getText().toString().equals("/")) return true;
        return false;
    }

    //MenuClickListener
    @Override
    public void onMenuClick(View view, int position) {
        // nothing
    }

    /**
     * Rebuilt from R.menu.main every time, using the inflater saved in onCreateOptionsMenu. Create
     * is enabled only below root while ApiClient.licensed is set. Check marks come from the shared
     * MainActivity.sortSettings.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu == null) return;
        // Clearing before inflating keeps repeated prepares from adding the menu items twice;
        // menuInflater must already have been saved by onCreateOptionsMenu.
        menu.clear();
        this.menuInflater.inflate(R.menu.main, menu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            menu.setGroupDividerEnabled(true);
        }
        MenuItem actionMenu = menu.findItem(R.id.action_create);
        if ((!isRootPath()) && (ApiClient.licensed)) {
            actionMenu.setEnabled(true);
        } else {
            actionMenu.setEnabled(false);
        }
        MenuItem sortMenuByName = menu.findItem(R.id.action_by_name);
        MenuItem sortMenuByDate = menu.findItem(R.id.action_by_date);
        MenuItem sortMenuByType = menu.findItem(R.id.action_by_type);
        MenuItem sortMenuAsc = menu.findItem(R.id.action_order_asc);
        MenuItem sortMenuDesc = menu.findItem(R.id.action_order_desc);
        // Checks are only set, never cleared here; a sortBy outside 1 to 3 or a sortDir other than
        // 1 or -1 leaves that group with nothing checked.
        if (MainActivity.sortSettings.sortBy == 1) sortMenuByName.setChecked(true);
        if (MainActivity.sortSettings.sortBy == 2) sortMenuByDate.setChecked(true);
        if (MainActivity.sortSettings.sortBy == 3) sortMenuByType.setChecked(true);
        if (MainActivity.sortSettings.sortDir == 1) sortMenuAsc.setChecked(true);
        if (MainActivity.sortSettings.sortDir == -1) sortMenuDesc.setChecked(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Only keeps the inflater; the menu itself is built in onPrepareOptionsMenu.
        if ((menu != null) && (menuInflater != null)) {
            this.menuInflater = menuInflater;
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Integer sortField = null;
        // Refresh and create return at once without saving anything.
        if (menuItem.getItemId() == R.id.action_refresh) {
            this.onRefresh();
            return true;
        } else if (menuItem.getItemId() == R.id.action_create) {
            this.onCreateFolder();
            return true;
        } else if (menuItem.getItemId() == R.id.action_by_name) {
            menuItem.setChecked(true);
            // The choice is written to the static MainActivity.sortSettings so it is shared, and
            // sortField carries sortBy for saving.
            sortField = MainActivity.sortSettings.sortBy = 1;
        } else if (menuItem.getItemId() == R.id.action_by_date) {
            menuItem.setChecked(true);
            sortField = MainActivity.sortSettings.sortBy = 2;
        } else if (menuItem.getItemId() == R.id.action_by_type) {
            menuItem.setChecked(true);
            sortField = MainActivity.sortSettings.sortBy = 3;
        } else if (menuItem.getItemId() == R.id.action_order_asc) {
            menuItem.setChecked(true);
            MainActivity.sortSettings.sortDir = 1;
            sortField = MainActivity.sortSettings.sortBy;
        } else if (menuItem.getItemId() == R.id.action_order_desc) {
            menuItem.setChecked(true);
            MainActivity.sortSettings.sortDir = -1;
            sortField = MainActivity.sortSettings.sortBy;
        } else {
            // Unknown items return false so other handlers can take them.
            return false;
        }
        // Both keys are saved every time, so choosing by date while descending stores 2 and -1.
        Hawk.put("sort_set_sortby", sortField);
        Hawk.put("sort_set_sortdir", MainActivity.sortSettings.sortDir);
        // Copies the shared settings into this fragment and re-sorts the current list.
        applySortSettings(MainActivity.sortSettings);
        return true;
    }

    @Override
    public void onTaskResult(int requestCode, int resultCode, Bundle data) {
        // Ends loading through setLoading, so the overlay and the swipe indicator go too.
        setLoading(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the codes; the result is not acted on here.
        Log.e(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves the key event unconsumed for the caller.
        return false;
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public void applySortSettings(SortSettingData sortSettings) {
        // The copy means later changes to the passed object do not affect comparison until this is
        // called again.
        this.sortSettings = new SortSettingData(sortSettings);
        Collections.sort(this.fileItems, this.sortComparator);
        // The adapter is updated with position 0 and the view scrolled to the top, since the old
        // scroll position no longer matches after sorting.
        adapter.updateItems(this.fileItems, 0);
        recyclerView.scrollToPosition(0);
    }

    public void setFileList(ArrayList<FileHolder> items, int pos) {
        // A null list is ignored and the current list is kept.
        if (items == null) return;
        this.fileItems.clear();
        // Replaces contents in place because the adapter holds this same list; items keep the
        // caller's order and are not sorted here.
        this.fileItems.addAll(items);
        adapter.updateItems(this.fileItems, pos);
        // Scrolls so that item pos is shown, e.g. pos 5 brings the sixth item into view.
        recyclerView.scrollToPosition(pos);
    }
}
