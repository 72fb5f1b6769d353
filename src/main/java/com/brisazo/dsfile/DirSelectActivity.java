/*
 * Lets the user pick a folder, either on local storage (mode 1) or through ApiClient on a remote
 * server (mode 2). openDirectory shows the progress bar and starts a load. In mode 1
 * DirectoryLoader lists subdirectories in the background; in mode 2 ApiClient.ListFolderTask does
 * the listing, and apiClient.listener is this activity. Both report to onTaskResult, which sorts
 * with fileComparator, selects the entry named by selectedName and refills the shared items list
 * shown by the adapter. The loading flag, set by showProgress, blocks clicks and back navigation
 * while a load is pending. The header text doubles as the current path and is returned as the
 * "path" extra on OK.
 */
package com.brisazo.dsfile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dsfile.CancelDialogListener;
import app.dsfile.CreateFolderListener;
import app.model.FileHolder;
import app.model.SortSettingData;
import app.storage.ApiClient;
import app.storage.BackgroundTask;
import app.storage.ResultCallback;
import app.storage.StorageFileUtils;
import app.storage.ToastUtils;
import dsfile.adapter.FileListAdapter;
import app.ui.dialog2.TextInputView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import io.reactivex.rxjava3.core.ObservableEmitter;

public class DirSelectActivity
    extends AppCompatActivity
    implements FileListAdapter.ItemClickListener,
    FileListAdapter.ItemLongClickListener,
    FileListAdapter.MenuClickListener,
    FileListAdapter.BackPressListener,
    ResultCallback {
    public static final String TAG = DirSelectActivity.class.getSimpleName();

    public ImageView backButton;
    public TextView pathView;
    public RecyclerView recyclerView;
    public RelativeLayout emptyView;
    public ProgressBar progressBar;
    public Button cancelButton;
    public Button okButton;
    public FileListAdapter adapter;
    /**
     * 1 for local storage, 2 for remote; set in onCreate from the "mode" extra and never changed
     * afterwards.
     */
    public int mode;
    /**
     * Filled only in mode 1: the primary storage root first, then the external roots. The virtual
     * "/" level lists these.
     */
    public final ArrayList<FileHolder> roots = new ArrayList<>();
    /**
     * The same list instance the adapter was built with; showEntries refills it in place instead
     * of replacing it.
     */
    public final ArrayList<FileHolder> items = new ArrayList<>();
    /**
     * Down time of the last DPAD-right long press, so onKeyUp can tell the release that ends that
     * press from the release of a short press.
     */
    public long keyDownTime = 0;
    public boolean loading = false;
    public SortSettingData sortSettings;
    public Comparator<FileHolder> fileComparator;
    /**
     * Name of the entry to select after the next load. Going up sets it to the child's name, so
     * the folder just left stays highlighted; null or no match selects index 0.
     */
    public String selectedName;

    public ApiClient apiClient;

    /**
     * Mode-1 loader: lists the visible subdirectories of one local directory off the UI path and
     * hands them to the callback as result type 903.
     */
    public static class DirectoryLoader extends BackgroundTask {

        public final FileHolder directory;
        public final ArrayList<FileHolder> subdirs;
        public String currentPath;
        /**
         * Number of subdirectories found; 0 turns the result into -1, which shows the empty view.
         */
        public int count;

        public DirectoryLoader(Activity activity, FileHolder directory, ResultCallback handler) {
            super(activity, handler);
            this.directory = directory;
            this.subdirs = new ArrayList<FileHolder>();
        }

        @Override
        public void onPreExecute() {}

        @Override
        public void subscribe(ObservableEmitter<ProgressUpdate> emitter) {
            currentPath = directory.absolutePath;
            subdirs.clear();

            // listFiles returns null when the path is not a readable directory; subdirs then stays
            // empty and the result is -1. Names starting with "." are skipped, and only
            // directories are kept.
            File[] files = directory.file.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.getName().startsWith("."))
                    {
                        boolean enableFlag = false;
                        if (file.isDirectory())
                        {
                            enableFlag = true;
                        }
                        if (enableFlag)
                        {
                            subdirs.add(new FileHolder(file));
                        }
                    }
                }
            }
            // A disposed task returns without emitting anything, so no result reaches the
            // callback.
            if (emitter.isDisposed()) return;
            Collections.sort(subdirs);
            count = subdirs.size();
            emitter.onNext(new ProgressUpdate(-1,1));
            emitter.onComplete();
        }

        @Override
        public void onResult(ProgressUpdate progress) {
            // The activity is held only through activityRef; when it is gone or finishing, the
            // result is dropped.
            final Activity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) { return; }
            Bundle args = new Bundle();
            int resultOK = 0;
            args.putString("filepath",currentPath);
            args.putParcelableArrayList("filelist",subdirs);
            // 1 when at least one subdirectory was found, -1 otherwise. Both cases carry the path,
            // so the header still updates.
            if (count > 0){ resultOK = 1; }
            else { resultOK = -1; }
            callback.onTaskResult(903, resultOK, args);
        }

        @Override
        public void onProgress(Integer arg1){}

    }

    //-------------------------------------
    // fileListAdapter Callback
    //-------------------------------------
    @Override
    public void onItemClick(View view, int position) {
        // Ignored while a load is pending. Only directories open, and clearing selectedName makes
        // the new folder select its first entry.
        if (loading) {
            return;
        }
        FileHolder fileHolder = items.get(position);
        if (fileHolder.directory) {
            selectedName = null;
            openDirectory(fileHolder);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return true;
    }

    @Override
    public void onMenuClick(View view, int position) {
    }

    //-------------------------------------
    // ApiClient Callback
    //-------------------------------------
    @Override
    public void onTaskResult(int type,int result, Bundle args) {
        String errCode;
        String errText = "";
        // loading is cleared for every result type, but an unknown type returns before the
        // progress bar is hidden.
        loading = false;
        switch(type) {
            case 903:
                String path = args.getString("filepath");
                ArrayList<FileHolder> files = args.getParcelableArrayList("filelist");
                pathView.setText(path);
                // The back button is hidden only at "/", which is the virtual root list in mode 1
                // and the server's top level in mode 2.
                if ( path != null && path.equals("/")) {
                    backButton.setVisibility(View.GONE);
                }else {
                    backButton.setVisibility(View.VISIBLE);
                }
                // After sorting, the selected index is the entry whose name equals selectedName,
                // else 0. For example, going back from /a/b sets selectedName to "b"; a sorted
                // parent list [a1, b, c] gives selItem 1, and the list scrolls there.
                if (result == 1 && files != null &&
                    files.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    Collections.sort(files,fileComparator);
                    int selItem = 0;
                    for(int i=0; i< files.size(); i++) {
                        FileHolder file = files.get(i);
                        if (file.fileName.equals(selectedName)) {
                            selItem = i;
                            break;
                        }
                    }
                    showEntries(files,selItem);

                } else {
                    // An empty or failed listing shows the empty view and an empty list. The
                    // header still holds the path, so OK can still choose this folder.
                    emptyView.setVisibility(View.VISIBLE);
                    showEntries(new ArrayList<FileHolder>(), 0);
                }
                break;
            // On success the folder in args "filepath" is reloaded through ApiClient, and the
            // early return keeps the progress bar up until that reload reports.
            case 906: // create folder
                if (result == 1) {
                    path = args.getString("filepath");
                    selectedName = null;
                    new ApiClient.ListFolderTask(apiClient.activity, new FileHolder(path), true,
                        apiClient.listener).execute();
                    // the reload's result hides the progress
                    showProgress(true);
                    return;
                } else if(result == -2) {
                    ToastUtils.showCenteredToast(getBaseContext(),
                        getString(R.string.LOGIN_ERR_TIMEOUT));
                } else if(result == -1) {
                    errCode = args.getString("errcode");
                    if (errCode.equals("1101")) {
                        errText = getString(R.string.error_too_many_folder);
                    } else {
                        errText = getString(R.string.createfolder_error) +
                            "("+errCode+")";
                    }
                    ToastUtils.showCenteredToast(getBaseContext(),
                        errText);
                }
                break;
            default:
                return;
        }
        showProgress(false);

    }

    //-------------------------------------
    // Activity Override
    //-------------------------------------
    @Override
    public void onBackPressed() {
        // There are three outcomes. In mode 1, if the current path is one of the storage roots, go
        // back to the virtual root list with that root selected; at "/", cancel and close;
        // otherwise open the parent.
        if (loading) {
            return;
        }
        int rootIndex = -1;
        String currentPath = pathView.getText().toString();
        // Roots are compared only in mode 1, so in mode 2 rootIndex stays -1.
        if (mode == 1) {
            for (int i = 0; i < roots.size(); i++) {
                if (roots.get(i).absolutePath.equals(currentPath)) {
                    rootIndex = i;
                    break;
                }
            }
        }

        if (rootIndex >= 0) {
            pathView.setText("/");
            backButton.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            showEntries(roots, rootIndex);
        } else if (pathView.getText().toString().equals("/")) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            String dirName = "";
            if (mode == 1) {
                // The parent is resolved through File; when it has none, nothing happens.
                File currDir = new File(currentPath);
                File parentDir = currDir.getParentFile();
                if (parentDir != null) {
                    selectedName = currDir.getName();
                    openDirectory(new FileHolder(parentDir));
                }
            } else {
                String parentPath = "";
                // The remote path is split at its last "/". For example, "/share/docs" gives pos
                // 6, parent "/share" and dirName "docs". For "/share", pos is 0, so the parent is
                // "/" and dirName stays "", which selects the first entry.
                int pos = currentPath.lastIndexOf("/");
                if (pos > 1) {
                    parentPath = currentPath.substring(0, pos);
                    dirName = currentPath.substring(pos + 1);
                } else {
                    parentPath = "/";
                }
                selectedName = dirName;
                openDirectory(new FileHolder(parentPath));
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dir);
        String modeString = getIntent().getStringExtra("mode");
        // Only this exact mode string selects mode 2 and creates an ApiClient whose listener is
        // this activity. A missing or other value gives mode 1.
        if (modeString != null && modeString.equals("synology")) {
            mode = 2;
            apiClient = new ApiClient(this);
            apiClient.listener = this;
        } else {
            mode = 1;
        }
        String action = getIntent().getStringExtra("action");
        String fileName = getIntent().getStringExtra("filename");
        String currentPath = getIntent().getStringExtra("path");

        String title = "";
        // An unknown or missing action leaves the title empty. A non-empty file name is appended,
        // e.g. action "copy" with "a.txt" gives the copy label + " - a.txt".
        if (action != null) {
            switch (action) {
                case "upload":
                    title = getString(R.string.menu_upload);
                    break;
                case "download":
                    title = getString(R.string.menu_download);
                    break;
                case "move":
                    title = getString(R.string.menu_move);
                    break;
                case "copy":
                    title = getString(R.string.menu_copy);
                    break;
                default:
                    title = "";
                    break;
            }
        }
        if (fileName != null && !fileName.equals("")) {
            title = title + " - " + fileName;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);


        pathView = findViewById(R.id.header);
        pathView.setMaxLines(1);
        backButton = findViewById(R.id.back);
        backButton.setVisibility(View.GONE);
        cancelButton = findViewById(R.id.btn_cancel);
        okButton = findViewById(R.id.btn_ok);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Returns whatever the header shows. In mode 1 at the root list this is "/" itself.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.putExtra("path",pathView.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        emptyView = findViewById(R.id.noitemview);
        emptyView.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FileListAdapter(this,items,false);
        adapter.itemClickListener = this;
        recyclerView.setAdapter(adapter);

        // storage roots
        if (mode == 1) {
            String primaryStorageRoot = StorageFileUtils.getPrimaryStorageRoot(this);
            roots.add(new FileHolder(new File(primaryStorageRoot)));

            for (String storageRoot : StorageFileUtils.getExternalStorageRoots(this)) {
                roots.add(new FileHolder(new File(storageRoot)));
            }
        }
        selectedName = "";
        if (mode == 1) {
            // In mode 1 with no start path, the root list is shown directly without a load.
            // Otherwise that directory is loaded; mode 2 falls back to "/".
            if (currentPath == null || currentPath.equals("")) {
                pathView.setText("/");
                showEntries(roots, 0);
            } else {
                File currentDir = new File(currentPath);
                FileHolder currentHolder = new FileHolder(currentDir);
                openDirectory(currentHolder);
            }
        } else {
            if (currentPath == null || currentPath.equals("")) {
                currentPath = "/";
            }
            FileHolder currentHolder = new FileHolder(currentPath);
            openDirectory(currentHolder);
        }

        // fileComparator is assigned only here, after the first load has been started;
        // onTaskResult relies on it being set by the time a result arrives.
        sortSettings = new SortSettingData(MainActivity.sortSettings);
        final Comparator<FileHolder> comparator =
            new Comparator<FileHolder>() {
                @Override
                public int compare(FileHolder e1, FileHolder e2) {
                    int ret = 0;

                    if (e1.directory && !e2.directory) {
                        ret = -1;
                    }else if (!e1.directory && e2.directory) {
                        ret = +1;
                    }else {
                        if (sortSettings.sortBy == 2){
                            if (sortSettings.sortDir ==1) {
                                return Long.compare(e1.lastModified, e2.lastModified);
                            }else {
                                ret = -Long.compare(e1.lastModified, e2.lastModified);
                            }
                        }else if (sortSettings.sortBy == 1) {
                            if (sortSettings.sortDir==1){
                                return e1.fileName.compareToIgnoreCase(e2.fileName);
                            }else {
                                ret = -e1.fileName.compareToIgnoreCase(e2.fileName);
                            }
                        }else if (sortSettings.sortBy == 3) {
                            if (sortSettings.sortDir==1){
                                return e1.extension.compareToIgnoreCase(e2.extension);
                            }else {
                                ret = -e1.extension.compareToIgnoreCase(e2.extension);
                            }
                        }
                    }
                    return ret;
                }
            };

        fileComparator = comparator;

    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A long press of DPAD right opens the options menu. Its down time is recorded so that the
        // matching key-up is not treated as a short press.
        if (event.isLongPress() && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().openOptionsMenu();
            }
            keyDownTime = event.getDownTime();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the long press just clears the mark; a short press moves focus to OK. Both
        // cases consume the event.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (keyDownTime == event.getDownTime()) {
                keyDownTime = 0;
            } else {
                okButton.requestFocus();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared, with a single item of id 1 for creating a
        // folder.
        menu.clear();
        menu.add(1, 1, 1, getString(R.string.action_create));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == 1) {
            // The current header path is captured now and given to CreateFolderListener, which
            // handles the name typed into the dialog.
            final String folder = pathView.getText().toString();


            final TextInputView textInputView = new TextInputView(this);
            textInputView.editText.setHint(R.string.new_folder);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.menu_create) + " : ");

            builder.setView(textInputView.layout);
            builder.setCancelable(true);

            builder.setPositiveButton(getString(R.string.ok_str), new CreateFolderListener(this,textInputView,folder));
            builder.setNegativeButton(getString(R.string.cancel_str), new CancelDialogListener(this));
            builder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void openDirectory(FileHolder fileHolder) {
        // loading is set before the load starts, so clicks and back presses are blocked until
        // onTaskResult clears it.
        showProgress(true);
        if (mode == 1) {
            new DirectoryLoader(this,fileHolder,this).execute();
        }else {
            new ApiClient.ListFolderTask(apiClient.activity, fileHolder, true, apiClient.listener).execute();
        }
    }

    public void showProgress(boolean show) {
        loading = show;
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A null list is ignored. The entries are copied into items, so the adapter keeps its list
     * instance, and position is used both as the selection and as the scroll target.
     */
    public void showEntries(ArrayList<FileHolder> files, int position) {
        if (files == null) {
            return;
        }
        items.clear();
        items.addAll(files);
        adapter.updateItems(items,position);
        recyclerView.scrollToPosition(position);
    }
}
