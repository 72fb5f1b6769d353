/*
 * Browses folders on a remote file server and turns list actions (open, rename, delete, create
 * folder, copy, move, download) into ApiClient tasks. Most actions call setLoading(true) and start
 * a task whose listener is this fragment; the outcome returns to onTaskResult under a request
 * code, where many cases reload the folder and the method ends by clearing loading. Destinations
 * for copy, move and download are picked in DirSelectActivity and come back through
 * onActivityResult under 907, 908 and 913. The current path is kept only as the text of
 * headerText, and pendingName names the entry to focus after the next listing. Downloads are not
 * run here: they are appended to MainActivity.items and announced through
 * MainActivity.taskReceiver.
 */
package com.brisazo.dsfile.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.model.FileHolder;
import app.model.SortSettingData;
import app.model.SynologyData;
import app.model.TaskData;
import app.ui.dialog.CreateFolderListener;
import app.ui.dialog.FileListFragment;
import app.ui.dialog.SynologyCancelListener;
import app.ui.dialog.SynologyDismissListener;
import app.ui.dialog.SynologyIntentCancelListener;
import app.ui.dialog.SynologyIntentListener;
import app.ui.dialog2.TextInputView;
import app.media.VideoPlayerInfo;
import app.storage.ApiClient;
import app.storage.ToastUtils;
import com.orhanobut.hawk.Hawk;

import com.brisazo.dsfile.DirSelectActivity;
import com.brisazo.dsfile.MainActivity;
import com.brisazo.dsfile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * fileItems, headerText, loading, selectionMode, pendingName, adapter and the other unqualified
 * members used below are not declared in this class, so they come from FileListFragment.
 */
public class SynologyFragment extends FileListFragment {

    /**
     * Row selected after a listing when pendingName is null or matches no entry.
     */
    public static final int DEFAULT_POSITION = 0;
    
	/**
	 * Created in onCreateView. Its activity and listener are handed to every task this class
	 * starts, so no action method may run before onCreateView.
	 */
	public ApiClient taskManager;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = super.onCreateView(inflater, container, savedInstanceState);
    	
    	taskManager = new ApiClient(getActivity());
    	// Setting the listener to this fragment is what routes every task outcome back into
    	// onTaskResult.
    	taskManager.listener = this;
    	
    	SynologyData session = ApiClient.session;
    	// A null session, a null cookie or an empty cookie are all treated as logged out, so the
    	// user goes to login instead of the root listing.
    	if (session == null || session.cookie == null || session.cookie.length() == 0) {
        	((MainActivity)requireActivity()).startLoginActivity(false);
    	} else {
			loadDirectory(new FileHolder("/"));
    	}
    	
    	// options menu
        setHasOptionsMenu(true);
    	
    	return view;
    }
    
    public final void loadDirectory(FileHolder fileInfo) {
    	// Loading is raised before the asynchronous listing starts; the result comes back as
    	// request 903, and onTaskResult clears it after that case breaks.
    	setLoading(true);
    	new ApiClient.ListFolderTask(taskManager.activity, fileInfo, false, taskManager.listener).execute();
    }
    
    @Override
	public void onRefresh() {
		// Refresh is ignored while a task is running, so two listings never overlap from this
		// path.
		if (loading) return;

		// In selection mode the refresh is handed to the superclass and the spinner is stopped
		// without reloading, which keeps the current checks.
		if (selectionMode) {
			super.onRefresh();
			swipeRefresh.setRefreshing(false);
			return;
		}
		
		// With no pending name the reloaded listing selects DEFAULT_POSITION.
		pendingName = null;
    	String headertext = headerText.getText().toString();
    	
    	// headerText holds the path of the folder on screen, so reloading it refreshes the same
    	// folder.
    	loadDirectory(new FileHolder(headertext));
	}
	
	public final void openVideoPlayer(FileHolder fileInfo, Intent intent, int savedPosition) {

		// Playback resumes 5000 before the saved position when the saved value exceeds 5000,
		// otherwise at 1. For example 65000 gives 60000, 3000 gives 1, and -1 (no bookmark) gives
		// 1.
		int position = 1;
		if (savedPosition > 5000) position = savedPosition - 5000;
		intent.putExtra("position", position); //play start 
		intent.putExtra("duration", -1); // play range
		intent.putExtra("return_result", true);

		//check subtitles
		String name = fileInfo.getNameWithoutExtension();
		
		//check subtitles
		ArrayList<FileHolder> subList = new ArrayList<FileHolder>();
		
		// Only the current listing is searched. An entry qualifies when it is not a folder, its
		// name starts with the video's base name, and its extension is exactly one of the listed
		// ones, so for "movie.mkv" an entry "movie.srt" is taken and "movie.SRT" is not, because
		// equals is case-sensitive.
		for (FileHolder file : fileItems) {
			if (!file.directory && file.fileName.startsWith(name)) {
				String ext = file.extension;
				if (ext.equals("smi") || ext.equals("srt") || ext.equals("ass") || ext.equals("sub") || ext.equals("txt") ||
					ext.equals("idx") || ext.equals("mpl") || ext.equals("psb") || ext.equals("pjs") || ext.equals("vtt"))
				{
					subList.add(file);
				}
			}
		}
		
		if (subList.size() > 0) {
			//check synology address
			boolean hasIpAddress = false;
			
			// The address is tested only for https sessions; for plain sessions hasIpAddress stays
			// false and the URL route below is taken.
			boolean useSecure = ApiClient.session.accountData.https;
			String address = ApiClient.session.address;
			
			if (useSecure) {
				int pos = address.indexOf("://");
				if (pos > 0) address = address.substring(pos + 3);
				pos = address.indexOf(":");
				if (pos > 0) address = address.substring(0, pos);
				
				// IP address pattern
				final Pattern IP_PATTERN = Pattern.compile(
						"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
						"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
						"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
						"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
				
				Matcher matchString = IP_PATTERN.matcher(address);
				hasIpAddress = matchString.matches();
			}
			
			// Secure session on a numeric host: DownloadSubtitleTask gets the intent and the subtitle
			// list and handles the launch itself.
			if (hasIpAddress) {
				new ApiClient.DownloadSubtitleTask(taskManager.activity, intent, subList, taskManager.listener).execute();
			} else {
				// Otherwise each subtitle becomes a download URL, and its name is added at the
				// same index, so the two extras are parallel arrays in listing order.
				ArrayList<Uri> subs = new ArrayList<Uri> ();
				ArrayList<String> subName = new ArrayList<String> ();
				for (int i = 0; i < subList.size(); i++) {
					Uri uri = Uri.parse(ApiClient.buildDownloadUrl(subList.get(i)));
					subs.add(uri);
					subName.add(subList.get(i).fileName);
				}
				
				intent.putExtra("subs", subs.toArray(new Uri[subs.size()]));
				intent.putExtra("subs.name", subName.toArray(new String[subName.size()]));
				
				try {
					// Launched from the activity, so the result is delivered to the activity, not
					// to this fragment's onActivityResult. Any exception, such as no app able to
					// handle the intent, only shows the launch_no_app message.
					activity.startActivityForResult(intent, 924);
				} catch (Exception e) {
					ToastUtils.showCenteredToast(activity, getString(R.string.launch_no_app));
				}
			}
		} else {
			try {
				activity.startActivityForResult(intent, 924);
			} catch (Exception e) {
				ToastUtils.showCenteredToast(activity, getString(R.string.launch_no_app));
			}
		}
	}
	
	/**
	 * A negative index deletes every checked row; any other index deletes only that row. The
	 * dialog cannot be dismissed without choosing a button, and the delete outcome returns as
	 * request 904.
	 */
	public final void confirmDelete(final int index) {
		//팝업으로 동의 받기 (delete/cancel)
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	    alert.setTitle(getString(R.string.confirm_str));
	    alert.setMessage(getString(R.string.delete_select));
	    alert.setCancelable(false);
	    alert.setPositiveButton(getString(R.string.ok_str), new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.dismiss();
				ArrayList<FileHolder> files = new ArrayList<FileHolder>();
	    		if (index < 0) {
		    		for (FileHolder file : fileItems) {
		    			if (file.checked) {
		    				files.add(file);
		    			}
		    		}
	    		} else {
	    			// index must still be valid in fileItems when OK is pressed, because the list
	    			// is read only then.
	    			files.add(fileItems.get(index));
	    		}
	    		
	    		setLoading(true);
	    		new ApiClient.DeleteTask(taskManager.activity, files, taskManager.listener).execute();
	    	}
	    });
	    alert.setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	            
	            // Cancelling leaves selection mode but does not reload the folder.
	            setSelectionMode(false);
	        }
	    });
	    alert.show();
	}
	
	/**
	 * Used for local downloads. isMulti only chooses the title. Overwrite and ignore queue the
	 * same files and differ only in the overwrite flag, while cancel leaves selection mode and
	 * reloads the current folder.
	 */
	public final void showOverwriteOrSkipConfirm(final ArrayList<FileHolder> files, final String dstPath,  boolean isMulti) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(getString((isMulti) ? R.string.check_overwrite2 : R.string.check_overwrite));
		alert.setMessage("");
		alert.setCancelable(true);
		alert.setPositiveButton(R.string.overwrite_str, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        	
	        	queueFileTasks(files, dstPath, true);
	        }
	    });
		alert.setNeutralButton(R.string.ignore_str, new DialogInterface.OnClickListener() {
			@Override
	        public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
	        	queueFileTasks(files, dstPath, false);
			}
		});
	    alert.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	            
	            setSelectionMode(false);
	            
	            //refresh
            	pendingName = null;
            	String headertext = headerText.getText().toString();
            	loadDirectory(new FileHolder(headertext));
	        }
	    });
	    alert.show();
    }
	
    /**
     * One TaskData per file is appended to the shared MainActivity.items list, then a single
     * message is sent to MainActivity.taskReceiver. The message is sent even when every file was
     * skipped, and selection mode always ends here.
     */
    public final void queueFileTasks(final ArrayList<FileHolder> files, final String dstPath, boolean overwrite) {
    	//큐로 작업을 전달
        setLoading(true);
        
        for (FileHolder file : files) {
        	String srcFile = file.absolutePath;
        	
        	// check existing filed for file type
		    if (!file.directory) {
		    	File destFile = new File(dstPath, file.fileName);
			    // With overwrite false, a file whose name already exists in the local target
			    // folder is skipped; with overwrite true it is queued anyway.
			    if (destFile.exists() && !overwrite) {
			    	continue;
			    }
		    }
        	
    		TaskData taskItem = new TaskData();
    		taskItem.mode = 2;
    		taskItem.srcFile = srcFile;
    		taskItem.dstPath = dstPath;
    		taskItem.overwrite = overwrite;
    		taskItem.status = 1;
    		// Additions to the shared list are made while holding the activity's monitor.
    		synchronized (activity) {
    			MainActivity.items.add(taskItem);
    		}
        }
        
		// The bundle carries a newly built TaskData with nothing assigned here; the list built
		// above carries the work.
		TaskData serviceData = new TaskData();
		Bundle bundle = new Bundle();
		bundle.putParcelable("task", serviceData);
		MainActivity.taskReceiver.send(1, bundle);
		
		setLoading(false);
		setSelectionMode(false);
    }
    
	@Override
	public void onBackPressed() {
		// Back presses are ignored while a task runs; in selection mode the superclass handles
		// them.
		if (loading) return;
		if (selectionMode) {
			super.onBackPressed();
		} else {
			String header = headerText.getText().toString();
			if (isRootPath()) {
				// lastBackPressMillis holds the time of the last back press at root. A second press within
				// 2000 ms ends the process; otherwise the timer restarts.
				if (System.currentTimeMillis() - lastBackPressMillis > 2000L) {
					// A press more than 2000 after the stored time only restarts the window and
					// shows the leave hint.
					lastBackPressMillis = System.currentTimeMillis();
					ToastUtils.showCenteredToast(activity, getString(R.string.check_to_leave_toast));
				} else {
					System.exit(0);
				}
			} else {
				// upper level path = path/name
				String directory = "/";
				String name = "";
				// The parent is the text before the last slash and the name is the text after it.
				// "/music/rock" gives pos 6, the folder "/music" and the name "rock"; "/music"
				// gives pos 0, so the folder stays "/" and the name stays empty.
				int pos = header.lastIndexOf("/");
				if (pos > 1) {
					directory = header.substring(0, pos);
					name = header.substring(pos + 1);
				}
				
				// reselect pending name after loading
				pendingName = name;

				// goto upper directory
				loadDirectory(new FileHolder(directory));
			}
		}
	}
	
	@Override
	public void onCreateFolder() {
		// Folder creation is refused while a task runs or rows are being selected.
		if (loading || selectionMode) return;

		//현재 folder 가 root("/") 이면 무시한다.
		String directory = headerText.getText().toString();
		if (isRootPath()) return;
		
		//팝업으로 folder 명 받기
		final TextInputView input = new TextInputView(activity);
		input.editText.setHint(R.string.new_folder);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	    alert.setTitle(getString(R.string.menu_create) + " : ");
	    alert.setView(input.layout);
	    alert.setCancelable(true);
	    // The directory is read when the dialog opens, so the folder is created where the user was
	    // at that moment.
	    alert.setPositiveButton(getString(R.string.ok_str), new CreateFolderListener(this, input, directory));
	    alert.setNegativeButton(getString(R.string.cancel_str), new SynologyCancelListener(this));
	    alert.show();
	}
	
	/**
	 * The entry is read once, before the dialog, so the rename applies to this entry even if the
	 * user waits.
	 */
	public final void showRenameDialog(final int index) {
		final FileHolder file = fileItems.get(index);
		final String name = file.fileName;
		
		//팝업으로 이름 변경 받기(capion
		final TextInputView input = new TextInputView(activity);
		input.editText.setHint(R.string.rename_hint);
		input.editText.setText(name);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	    alert.setTitle(getString(R.string.menu_rename) + " : ");
	    alert.setMessage(name);
	    alert.setView(input.layout);
	    alert.setCancelable(true);
	    alert.setPositiveButton(getString(R.string.ok_str), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.dismiss();
	            
    			String newName = input.getText();
    			// Names rejected by ApiClient.isInvalidFileName end selection mode and show the
    			// reserved-name message without contacting the server.
    			if (ApiClient.isInvalidFileName(newName)) {
    				setSelectionMode(false);
    				ToastUtils.showCenteredToast(activity, getString(R.string.error_reserved_name));
    				return;
    			}
    			
    			// The new name is compared case-sensitively with every name in the current
    			// listing, the entry itself included. Pressing OK on the unchanged name therefore
    			// matches itself and shows rename_exist.
    			boolean existed = false;
    			for (FileHolder item : fileItems) {
    				if (item.fileName.equals(newName)) {
    					existed = true;
    					break;
    				}
    			}
    			if (!existed) {
    				setLoading(true);
    				// The rename outcome returns as request 905.
    				new ApiClient.RenameTask(taskManager.activity, file, newName, taskManager.listener).execute();
    			} else {
    				setSelectionMode(false);
    				ToastUtils.showCenteredToast(activity, getString(R.string.rename_exist));
    			}
	        }
	    });
	    alert.setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	            
	            setSelectionMode(false);
	        }
	    });
	    alert.show();
	}
	
	//---------------------------------------------------//
	// FileListFragment override
	@Override
	public void onItemClick(View view, int position) {
		// The superclass sees every click first; this class then ignores clicks while loading or
		// while selecting.
		super.onItemClick(view, position);
		
		if (loading || selectionMode) return;
		
		FileHolder fileItem = fileItems.get(position);
		// Opening a folder clears pendingName so the new listing starts at DEFAULT_POSITION.
		if (fileItem.directory) {
			//directory click message 처리
			pendingName = null;
			loadDirectory(fileItem);
		} else {
			String ext = fileItem.extension;
			String mimeType = mimeTypeRegistry.getMimeType(fileItem.fileName);

			// check lecense file
			if (ApiClient.licensed || mimeType.contains("video/") || mimeType.contains("application/")) {
				// Packages with the apk extension are handled by DownloadPackageTask instead of
				// being opened by URL.
				if (ext.equals("apk")) {
					//apk setup file install!
					new ApiClient.DownloadPackageTask(taskManager.activity, fileItem, taskManager.listener).execute();
				} else {
					//remote file url
					Uri uri = Uri.parse(ApiClient.buildDownloadUrl(fileItem));

					//intent setting
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setDataAndType(uri, mimeType);

					if (mimeType.contains("video/")) {
						//load player setting
						VideoPlayerInfo player = VideoPlayerInfo.find(getContext());
						// When a player is configured, the intent is bound to its package and
						// class. Without one, video falls through to the generic startActivity
						// below like any other type.
						if (player != null) {
							intent.setPackage(player.packageName);
							intent.setClassName(player.packageName, player.className);

							intent.putExtra("secure_uri", true);

                            // continue from bookmark
                            String path = fileItem.fileName.trim();
                            if (Hawk.contains(path)) {
                                int savedPosition = Hawk.get(path);
                                // A positive bookmark opens a dialog, and the chosen listener
                                // continues playback, so this method returns right away. A
                                // bookmark of zero or less is deleted and playback starts from the
                                // beginning.
                                if (savedPosition > 0) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                    alert.setTitle(getString(R.string.confirm_str));
                                    alert.setMessage(getString(R.string.continue_playback));
                                    alert.setCancelable(false);

                                    alert.setPositiveButton(getString(R.string.continue_str), new SynologyIntentListener(this, fileItem, intent, savedPosition));
                                    alert.setNegativeButton(getString(R.string.start_str), new SynologyIntentCancelListener(this, fileItem, intent));
                                    alert.setNeutralButton(R.string.cancel_str, new SynologyDismissListener(this));

                                    AlertDialog dialog = alert.show();
                                    Button continueButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                    // Focus goes to the continue button, so pressing select on a
                                    // remote control resumes playback.
                                    continueButton.requestFocus();

                                    return;
                                }
                                
                                Hawk.delete(path);
                            }
							
							// open player activity
							openVideoPlayer(fileItem, intent, -1);
							return;
						}
					}
					
					// check player
					try {
						// No result is requested for players opened this way.
						startActivity(intent);
					} catch (Exception e) {
						ToastUtils.showCenteredToast(activity, getString(R.string.launch_no_app));
					}
				}
			} else {
				ToastUtils.showCenteredToast(activity, getString(R.string.unlicensed_dialog_notice));
				return;
			}
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The label built here is the first checked name, or that name plus the count of the
		// others, such as "a.txt and 2 item(s)" for three checked rows; with none checked it stays
		// empty.
		String currHeader = headerText.getText().toString();

		//선택된 file(multiple) 목록
		String filenames = "";
		int selectionCount = 0;
		for (FileHolder file : fileItems) {
			if (file.checked) {
				if (selectionCount == 0) filenames = file.fileName;
				selectionCount++;
			}
		}
		if (selectionCount > 1) {
			// "filename-string + n_other files"
			filenames = new StringBuilder().append(filenames).append(" and ").append(selectionCount - 1).append(" item(s)").toString();
		}

		Intent intent;
		// These ids are the ones added in onPrepareOptionsMenu.
		switch (item.getItemId()) {
			case 6: //select_all
	    		// Select-all and clear-all only act in selection mode; setSelectionMode(true) is
	    		// called again after the checks change.
	    		if (selectionMode) {
					for (FileHolder file : fileItems) {
						file.checked = true;
					}
	    			setSelectionMode(true);
	    		}
				return true;
			case 7: //clear_all
	    		if (selectionMode) {
					for (FileHolder file : fileItems) {
						file.checked = false;
					}
	    			setSelectionMode(true);
	    		}
				return true;
			case 4: //rename
				if (selectionMode) {
					// Rename acts on the first checked row only; onPrepareOptionsMenu disables it
					// when more than one row is checked.
					for (int i = 0; i < fileItems.size(); i++) {
						if (fileItems.get(i).checked) {
							showRenameDialog(i);
							break;
						}
					}
				}
				return true;
			case 3: // copy file
				intent = new Intent(activity, DirSelectActivity.class);
				intent.putExtra("mode", "synology");
				intent.putExtra("action", "copy");
				intent.putExtra("filename", filenames);
				intent.putExtra("path", currHeader);
				// The chosen target folder comes back to onActivityResult under 907.
				startActivityForResult(intent, 907);
				return true;
			case 2: // move file
				intent = new Intent(activity, DirSelectActivity.class);
				intent.putExtra("mode", "synology");
				intent.putExtra("action", "move");
				intent.putExtra("filename", filenames);
				intent.putExtra("path", currHeader);
				startActivityForResult(intent, 908);
				return true;
			case 1: //download file
				intent = new Intent(activity, DirSelectActivity.class);
				intent.putExtra("mode", "local");
				intent.putExtra("action", "download");
				intent.putExtra("filename", filenames);
				// Downloads pick a local folder, so the picker runs in local mode and starts from
				// an empty path.
				intent.putExtra("path", "");
				startActivityForResult(intent, 913);
		        return true;
			case 5: //delete_all
				// -1 makes confirmDelete act on every checked row.
				confirmDelete(-1);
			    return true;
		    default:
		    	return super.onOptionsItemSelected(item);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// In selection mode the menu is rebuilt on every prepare; outside it the superclass
		// supplies the menu.
		if (selectionMode) {
	        SpannableString deleteString = new SpannableString(getString(R.string.menu_delete));
	        // Delete is drawn grey when nothing is checked and red otherwise.
	        if (countSelected() == 0) {
	        	deleteString.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, deleteString.length(), 0);
	        } else {
	        	deleteString.setSpan(new ForegroundColorSpan(Color.RED), 0, deleteString.length(), 0);
	        }
			
	        menu.clear();
            menu.add(1, 1, 1, getString(R.string.menu_download));
            menu.add(2, 2, 2, getString(R.string.menu_move));
            menu.add(2, 3, 3, getString(R.string.menu_copy));
            menu.add(2, 4, 4, getString(R.string.menu_rename));
            menu.add(2, 5, 5, deleteString);
            menu.add(3, 6, 6, getString(R.string.menu_selectall));
            menu.add(3, 7, 7, getString(R.string.menu_clearall));

            // getItem indexes follow the order values 1 to 7, so indexes 0 to 4 are download,
            // move, copy, rename and delete. With nothing checked all five are disabled; with more
            // than one checked only rename, index 3, is disabled.
            if (countSelected() == 0) {
				// 하나도 아이템 선택하지 않으면 download, move, copy 비 활성화
				menu.getItem(0).setEnabled(false);
				menu.getItem(1).setEnabled(false);
				menu.getItem(2).setEnabled(false);
				menu.getItem(3).setEnabled(false);
				menu.getItem(4).setEnabled(false);
			} else if (countSelected() > 1) {
				menu.getItem(3).setEnabled(false);
			}
		} else {
    		super.onPrepareOptionsMenu(menu);
    	}
	}
	
	@Override
	public boolean onItemLongClick(View view, int position) {
		// Every branch returns true, so the long press is always consumed, including when
		// unlicensed.
		if (!ApiClient.licensed) {
			ToastUtils.showCenteredToast(activity, getString(R.string.unlicensed_dialog_notice));
			return true;
		}

		//longclick and checked message 처릭
		if (loading || selectionMode || isRootPath()) return true;
		
		// select item
		FileHolder fileItem = fileItems.get(position);

		fileItem.checked = true;
		setSelectionMode(true);
		return true;
	}
	
	@Override
	public void onMenuClick(View view, int position) {
		// Rows at the root path get no item menu.
		if (!isRootPath()) {
			showItemPopupMenu(position);
		}
	}

	public final void showItemPopupMenu(final int position) {
		if (!ApiClient.licensed) {
			ToastUtils.showCenteredToast(activity, getString(R.string.unlicensed_dialog_notice));
			return;
		}

		RecyclerView.ViewHolder parent = recyclerView.findViewHolderForAdapterPosition(position);
		// The row may have no view holder, for example when it is not laid out, and then no popup
		// is shown.
		if (parent == null) return;
		
		View anchor = parent.itemView.findViewById(R.id.menu);
		PopupMenu popupMenu = new PopupMenu(requireContext(), anchor);

		// popup menu
		Menu menu = popupMenu.getMenu();
		SpannableString deleteString = new SpannableString(getString(R.string.menu_delete));
		deleteString.setSpan(new ForegroundColorSpan(Color.RED), 0, deleteString.length(), 0);

		// Group dividers are only turned on from Android 9 (API 28).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			menu.setGroupDividerEnabled(true);
		}
		menu.clear();
		menu.add(1, 1, 1, getString(R.string.menu_download));
		menu.add(2, 2, 2, getString(R.string.menu_move));
		menu.add(2, 3, 3, getString(R.string.menu_copy));
		menu.add(2, 4, 4, getString(R.string.menu_rename));
		menu.add(2, 5, 5, deleteString);
		
		// set listener
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Any choice first checks this row and enters selection mode, so the picker
				// results and the filename label include it. Rows already checked stay checked and
				// are counted too.
				FileHolder targetItem = fileItems.get(position);
				targetItem.checked = true;
				setSelectionMode(true);

				// 현재 경로
				String currHeader = headerText.getText().toString();

				// 선택된 file list 정보
				int selectionCount = 0;
				String filenames = "";
				for (FileHolder file : fileItems) {
					if (file.checked) {
						if (selectionCount == 0) filenames = file.fileName;
						selectionCount++;
					}
				}
				if (selectionCount > 1) {
					filenames = new StringBuilder().append(filenames).append(" and ").append(selectionCount - 1).append(" item(s)").toString();
				}

				Intent intent;
				switch (item.getItemId()) {
					// Rename uses the clicked position directly rather than searching for the
					// first checked row.
					case 4: //rename
						showRenameDialog(position);
						return true;
					case 3: // copy file
						intent = new Intent(activity, DirSelectActivity.class);
						intent.putExtra("mode", "synology");
						intent.putExtra("action", "copy");
						intent.putExtra("filename", filenames);
						intent.putExtra("path", currHeader);
						startActivityForResult(intent, 907);
						return true;
					case 2: // move file
						intent = new Intent(activity, DirSelectActivity.class);
						intent.putExtra("mode", "synology");
						intent.putExtra("action", "move");
						intent.putExtra("filename", filenames);
						intent.putExtra("path", currHeader);
						startActivityForResult(intent, 908);
						return true;
					case 1: //download file
						intent = new Intent(activity, DirSelectActivity.class);
						intent.putExtra("mode", "local");
						intent.putExtra("action", "download");
						intent.putExtra("filename", filenames);
						intent.putExtra("path", "");
						startActivityForResult(intent, 913);
						return true;
					case 5: //delete_all
						// Delete from the row menu removes only this row, even if other rows are
						// checked.
						confirmDelete(position);
						return true;
					default:
						return true;
				}
			}
		});
		
		// show popup menu
		popupMenu.show();
	}
	
	@Override
	public void applySortSettings(SortSettingData settingData) {
		super.applySortSettings(settingData);
	}
	
	@SuppressLint("RestrictedApi")
	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		// Keys are left alone while loading, while selecting, or at the root.
		if (loading || selectionMode || isRootPath()) return false;

		// The down time is recorded only when no row has focus, so handleKeyUp can recognise the
		// same press.
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && adapter.focusedPosition < 0) {
			// save timestamp for long key event processing
			dpadRightDownTime = event.getDownTime(); 
		}
		
		return false;
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		if (loading || selectionMode || isRootPath()) return false;
		
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// A right press that started with no row focused is consumed on release and its stored
			// time reset, so it opens no popup. A press that started on a focused row opens that
			// row's menu.
			if (dpadRightDownTime == event.getDownTime()) {
				// clear long event
				dpadRightDownTime = 0; 
				return true;
			}

			// show item popmenu
			int position = adapter.focusedPosition;
			if (position >= 0) {
				showItemPopupMenu(position);
			}
		}
		
		// false is returned even after a popup is shown.
		return false;
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 913: // download
			if (resultCode == Activity.RESULT_OK) {
				// The picker returns the chosen local folder in the "path" extra.
				final String downloadDir = intent.getStringExtra("path");
				
				//file name 목록을 추출한다.
				final ArrayList<FileHolder> files = new ArrayList<FileHolder> ();
				for (FileHolder fileItem : fileItems) {
					if (fileItem.checked) {
						files.add(fileItem);
					}
				}
				
				//task 를 queue 에 추가
				if (files.size() == 1 && !files.get(0).directory) {
					File destFile = new File(downloadDir, files.get(0).fileName);
					if (destFile.exists()) {
						showOverwriteOrSkipConfirm(files, downloadDir, false);
						return;
					}
					
					queueFileTasks(files, downloadDir, true);
				} else {
					showOverwriteOrSkipConfirm(files, downloadDir, true);
				}
			} else {
				// A cancelled picker ends selection mode and reloads the current folder; the
				// result intent is not read on this path.
				setSelectionMode(false);
				
				//folder reload (refresh
            	pendingName = null;
            	String header = headerText.getText().toString();
    			loadDirectory(new FileHolder(header));
			}
			break;
		case 907: // copy
			if (resultCode == Activity.RESULT_OK) {
				String currHeader = headerText.getText().toString();
				String newHeader = intent.getStringExtra("path");
				
				// Choosing the current folder again is refused with a message, and selection mode
				// is kept.
				if (currHeader.equals(newHeader)) {
					String errmessage = String.format(getString(R.string.error_select_samefolder), getString(R.string.copy_str));
					ToastUtils.showCenteredToast(activity, errmessage);
					return;
				}
				
				//task 를 queue 에 추가
				final ArrayList<FileHolder> files = new ArrayList<FileHolder>();

				for (FileHolder fileItem : fileItems) {
					if (fileItem.checked) {
						// A prefix test on whole path segments refuses copying an item into
						// itself or below it. Selecting "/a" refuses "/a/b", but not "/ab".
						if ((newHeader + "/").startsWith(fileItem.absolutePath + "/")) {
							// One bad item stops the whole copy; nothing is started.
							files.clear();
							String errmessage = String.format(getString(R.string.error_select_subfolder), getString(R.string.copy_str));
							ToastUtils.showCenteredToast(activity, errmessage);
							return;
						}
						
						files.add(fileItem);
					}
				}
				
				// Do coping process
				setLoading(true);
				// The move branch passes the same arguments except the fifth, false here and true
				// there. The outcome returns as request 907.
				new ApiClient.CopyMoveTask(taskManager.activity, files, newHeader, -1, false, taskManager.listener).execute();
			} else {
				setSelectionMode(false);
				
				//folder reload (refresh
	        	pendingName = null;
	        	String header = headerText.getText().toString();
				loadDirectory(new FileHolder(header));
			}
			break;
		case 908: // move
			if (resultCode == Activity.RESULT_OK) {
				String currHeader = headerText.getText().toString();
				String newHeader = intent.getStringExtra("path");
				
				// Same refusal as for copy, with the move wording.
				if (currHeader.equals(newHeader)) {
					String errmessage = String.format(getString(R.string.error_select_samefolder), getString(R.string.move_str));
					ToastUtils.showCenteredToast(activity, errmessage);
					return;
				}
				
				//task 를 queue 에 추가
				final ArrayList<FileHolder> files = new ArrayList<FileHolder>();
				for (FileHolder fileItem : fileItems) {
					if (fileItem.checked) {
						// Same prefix rule as for copy. With "/a" selected, a target of "/a/x" is
						// refused before any task starts, and "/ab" is not.
						if ((newHeader + "/").startsWith(fileItem.absolutePath + "/")) {
							files.clear();
							String errmessage = String.format(getString(R.string.error_select_subfolder), getString(R.string.move_str));
							ToastUtils.showCenteredToast(activity, errmessage);
							return;
						}
						
						files.add(fileItem);
					}
				}
				
				// Do moving process
				setLoading(true);
				// The outcome returns as request 908.
				new ApiClient.CopyMoveTask(taskManager.activity, files, newHeader, -1, true, taskManager.listener).execute();
			} else {
				setSelectionMode(false);
				
				//folder reload (refresh
	        	pendingName = null;
	        	String header = headerText.getText().toString();
				loadDirectory(new FileHolder(header));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onTaskResult(int requestCode, int resultCode, Bundle bundle) {
		// Cases that break reach setLoading(false) at the end. Cases that return early keep
		// loading as it is, except resultCode 2 in 907 and 908, which clears it before showing the
		// prompt.
		switch (requestCode) {
		case 903: {
			//load folder
			setSelectionMode(false);
			
			// The header and back button follow the returned path whether or not the listing
			// succeeded; the back button is hidden at "/".
			String path = bundle.getString("filepath");
			ArrayList<FileHolder> list = bundle.getParcelableArrayList("filelist");

			headerText.setText(path);
			if (path.equals("/")) {
				backButton.setVisibility(View.GONE);
			} else {
				backButton.setVisibility(View.VISIBLE);
			}
			
			if (resultCode == 1) {
				if (list != null && list.size() > 0) {
					noItemView.setVisibility(View.GONE);
					// Sorting happens before pendingName is searched, so the chosen index refers
					// to the sorted order shown on screen.
					Collections.sort(list, sortComparator);
	
					int default_position = DEFAULT_POSITION;
					// The first entry whose name equals pendingName is selected; a null or
					// unmatched name keeps DEFAULT_POSITION.
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).fileName.equals(pendingName)) {
							default_position = i;
							break;
						}
					}
					
					setFileList(list, default_position);
				} else {
					// An empty listing clears the rows and shows the empty view.
					fileItems.clear();
					adapter.updateItems(fileItems, 0);
					noItemView.setVisibility(View.VISIBLE);
				}
			} else {
				// A failed listing shows an empty list; -2 shows the timeout message, other codes
				// are mapped by ApiClient.getErrorMessage.
				setFileList(new ArrayList<FileHolder>(), 0);
				noItemView.setVisibility(View.VISIBLE);
				
				String errcode = bundle.getString("errcode");
				ToastUtils.showCenteredToast(activity, (resultCode == -2) ? getString(R.string.LOGIN_ERR_TIMEOUT) : ApiClient.getErrorMessage(getContext(), errcode));
			}
			break;
		}
		case 904: {
			// delete file
			if (resultCode == 1) {
				String path = bundle.getString("filepath");
				
				pendingName = "";
				// The reload starts ListFolderTask directly, without setLoading(true), and loading
				// is cleared when this case breaks.
				new ApiClient.ListFolderTask(taskManager.activity, new FileHolder(path), false, taskManager.listener).execute();
			} else if (resultCode == -1) {
				String errcode = bundle.getString("errcode");
				// A missing error code shows the generic delete error; any other code goes through
				// ApiClient.getErrorMessage.
				if (errcode == null) {
					errcode = getString(R.string.delete_error);
				} else {
					errcode = ApiClient.getErrorMessage(getContext(), errcode);
				}
				
				ToastUtils.showCenteredToast(activity, errcode);
			} else if (resultCode == -2) {
				ToastUtils.showCenteredToast(activity, getString(R.string.LOGIN_ERR_TIMEOUT));
			}
			break;
		}
		case 907: {
			// copy file
			if (resultCode == 2) {	// request check overwrite
				// resultCode 2 carries the conflicting files and the target folder; the user
				// chooses overwrite or ignore in showOverwriteConfirm, with false for copy.
				setLoading(false);
				
				final ArrayList<FileHolder> files = bundle.getParcelableArrayList("filelist");
				String dstFolder = bundle.getString("dstpath");
				showOverwriteConfirm(files, dstFolder, false);
				
				return;
			} else if (resultCode == 1) {
				String taskId = bundle.getString("taskid");
				// The returned task id is handed to CopyMoveStatusTask with false for copy;
				// returning early keeps loading set.
				new ApiClient.CopyMoveStatusTask(taskManager.activity, taskId, false, taskManager.listener).execute();
				return;
			} else if (resultCode == -1) {
				String errorCode = bundle.getString("errcode");
            	// A missing code or "1002" shows the generic copy error, "1004" the same-folder
            	// message, "1006" the illegal-name message, "1007" the too-big message, and any
            	// other code goes through ApiClient.getErrorMessage.
            	if (errorCode == null || errorCode.equals("1002")) {
            		errorCode = getString(R.string.error_file_copy);
            	} else {
					if (errorCode.equals("1004")) {
						errorCode = String.format(getString(R.string.error_select_samefolder), getString(R.string.copy_str));
					} else if (errorCode.equals("1006")) {
						errorCode = getString(R.string.error_filename_illegal);
					} else if (errorCode.equals("1007")) {
						errorCode = getString(R.string.error_file_too_big);
					} else {
						errorCode = ApiClient.getErrorMessage(getContext(), errorCode);
					}
            	}
            	
            	//show message box here
        		ToastUtils.showCenteredToast(activity, errorCode);
        	} else if (resultCode == -2) {
				ToastUtils.showCenteredToast(activity, getString(R.string.LOGIN_ERR_TIMEOUT));
			} else {
				// Any other result code returns without clearing loading.
				return;
			}
			break;
		}
		case 908: {
			// move file
			if (resultCode == 2) { 	// request check overwrite
				setLoading(false);
				
				final ArrayList<FileHolder> files = bundle.getParcelableArrayList("filelist");
				String dstFolder = bundle.getString("dstpath");
				// Same flow as copy, with true so the retry moves.
				showOverwriteConfirm(files, dstFolder, true);
				
				return;
			} else if (resultCode == 1) {
				String taskId = bundle.getString("taskid");
				new ApiClient.CopyMoveStatusTask(taskManager.activity, taskId, true, taskManager.listener).execute();
				return;
			} else if (resultCode == -1) {
                String errorCode = bundle.getString("errcode");
                // Same code mapping as for copy, with the move wording.
                if (errorCode == null || errorCode.equals("1002")) {
            		errorCode = getString(R.string.error_file_move);
            	} else if (errorCode.equals("1004")) {
					errorCode = String.format(getString(R.string.error_select_samefolder), getString(R.string.move_str));
            	} else if (errorCode.equals("1006")) {
					errorCode = getString(R.string.error_filename_illegal);
				} else if (errorCode.equals("1007")) {
					errorCode = getString(R.string.error_file_too_big);
				} else {
					errorCode = ApiClient.getErrorMessage(getContext(), errorCode);
				}
                
                //show message box here
        		ToastUtils.showCenteredToast(activity, errorCode);
        	} else if (resultCode == -2) {
				ToastUtils.showCenteredToast(activity, getString(R.string.LOGIN_ERR_TIMEOUT));
			} else {
				return;
			}
			break;
		}
		case 905: {
			// rename file
			if (resultCode == 1) {
				String path = bundle.getString("filepath");
				// The new name becomes pendingName, so the renamed entry is focused after the
				// reload.
				pendingName = bundle.getString("filename");
				new ApiClient.ListFolderTask(taskManager.activity, new FileHolder(path), false, taskManager.listener).execute();
			} else if (resultCode == -1) {
				String errcode = bundle.getString("errcode");
				if (errcode == null) {
					errcode = getString(R.string.rename_error);
				} else {
					errcode = ApiClient.getErrorMessage(getContext(), errcode);
				}
				
				ToastUtils.showCenteredToast(activity, errcode);
			} else if (resultCode == -2) {
				ToastUtils.showCenteredToast(activity, getString(R.string.LOGIN_ERR_TIMEOUT));
			}
			break;
		}
		case 906: {
			// create folder
			if (resultCode == 1) {
				String path = bundle.getString("filepath");
				
				// A new folder is not focused; the reload starts at DEFAULT_POSITION.
				pendingName = null;
				new ApiClient.ListFolderTask(taskManager.activity, new FileHolder(path), false, taskManager.listener).execute();
			} else if (resultCode == -1) {
				String errcode = bundle.getString("errcode");
				if (errcode == null) {
					errcode = getString(R.string.createfolder_error);
				} else {
					errcode = ApiClient.getErrorMessage(getContext(), errcode);
				}
				
				ToastUtils.showCenteredToast(activity, errcode);
			} else if (resultCode == -2) {
				ToastUtils.showCenteredToast(activity, getString(R.string.LOGIN_ERR_TIMEOUT));
			}
			break;
		}
		case 909: {
			// copy task finished
			if (resultCode == 1) {
				ToastUtils.showCenteredToast(activity, getString(R.string.file_copy_complete2));
			} else if (resultCode == -1) {
				ToastUtils.showCenteredToast(activity, getString(R.string.error_file_copy));
        	} else if (resultCode == -2) {
				ToastUtils.showCenteredToast(activity, getString(R.string.LOGIN_ERR_TIMEOUT));
			} else if (resultCode == -3) {
				// -3 only shows the background-task message; the folder is still reloaded below.
				ToastUtils.showCenteredToast(activity, getString(R.string.task_background));
			}
			
        	pendingName = null;
        	String header = headerText.getText().toString();
			// The current folder is reloaded for every result code, success or not.
			loadDirectory(new FileHolder(header));
			break;
		}
		case 910: {
			// move task finished
            if (resultCode == 1) {
				ToastUtils.showCenteredToast(activity, getString(R.string.file_move_complete2));
			} else if (resultCode == -1) {
				ToastUtils.showCenteredToast(activity, getString(R.string.error_file_move));
        	} else if (resultCode == -2) {
				ToastUtils.showCenteredToast(activity, getString(R.string.LOGIN_ERR_TIMEOUT));
			} else if (resultCode == -3) {
				ToastUtils.showCenteredToast(activity, getString(R.string.task_background));
			}
			
        	pendingName = null;
        	String header = headerText.getText().toString();
			// Reloaded for every result code, as for copy.
			loadDirectory(new FileHolder(header));
			break;
		}
		default:
			// Unknown request codes return here and leave loading unchanged.
			return;
		}
		
		setLoading(false);
	}

	/**
	 * Shown when the server reports name conflicts during copy or move. isMove is passed through
	 * unchanged, so the retry repeats the same operation.
	 */
	public final void showOverwriteConfirm(final ArrayList<FileHolder> files, final String dstPath, final boolean isMove) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(getString(R.string.check_overwrite));
		alert.setMessage("");
		alert.setCancelable(true);
		// The third argument to copyOrMove is 1 for the overwrite button and 0 for ignore. The same
		// files and destination go to both.
		alert.setPositiveButton(R.string.overwrite_str, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        	
	        	// try to overwrite all items
		        setLoading(true);
		        // The third argument to copyOrMove is 1 here and 0 for ignore; the files and
		        // destination passed are the same.
		        taskManager.copyOrMove(files, dstPath, 1, isMove);
	        }
	    });
  	    alert.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	            
	            // Cancelling ends selection mode and reloads the current folder, because loading
	            // was already cleared before the prompt.
	            setSelectionMode(false);
	            
	            //refresh
            	pendingName = null;
            	String headertext = headerText.getText().toString();
            	loadDirectory(new FileHolder(headertext));
	        }
	    });
	    alert.setNeutralButton(R.string.ignore_str, new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();

	    		// try to ignore all items
	        	setLoading(true);
	        	taskManager.copyOrMove(files, dstPath, 0, isMove);
	    	}
	    });
	    alert.show();
	}
}
