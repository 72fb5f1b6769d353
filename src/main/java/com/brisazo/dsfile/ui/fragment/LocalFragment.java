package com.brisazo.dsfile.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;

import io.reactivex.rxjava3.core.ObservableEmitter;

import app.model.FileHolder;
import app.model.SortSettingData;
import app.model.SynologyData;
import app.model.TaskData;

import app.media.VideoPlayerInfo;

import app.storage.ApiClient;
import app.storage.BackgroundTask;
import app.storage.ResultCallback;
import app.storage.StorageFileUtils;
import app.storage.ToastUtils;

import app.ui.dialog.FileListFragment;
import app.ui.dialog.LocalBatchConfirmListener;
import app.ui.dialog.LocalBatchDeleteListener;
import app.ui.dialog.LocalBatchFlagListener;
import app.ui.dialog.LocalCreateFolderListener;
import app.ui.dialog.LocalDismissListener;
import app.ui.dialog.LocalIntentCancelListener;
import app.ui.dialog.LocalIntentListener;
import app.ui.dialog.LocalNavigateCurrentListener;
import app.ui.dialog.LocalNavigateHeaderListener;
import app.ui.dialog.LocalNavigateRootListener;
import app.ui.dialog.LocalPathConfirmListener;
import app.ui.dialog.LocalPathDismissListener;

import app.ui.dialog2.ProgressDialogHelper;
import app.ui.dialog2.TextInputView;

import com.brisazo.dsfile.DirSelectActivity;
import com.brisazo.dsfile.MainActivity;
import com.brisazo.dsfile.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * <b>File/Directory list fragment</b>
 */
public class LocalFragment extends FileListFragment {
	public static final String TAG2 = LocalFragment.class.getSimpleName();

	// Default root path list
	public final ArrayList<FileHolder> rootEntries = new ArrayList<>();

	/**
	 * Initialization override method
	 *
	 * @param inflater           LayoutInflater object
	 * @param container          ViewGroup
	 * @param savedInstanceState Bundle
	 * @return View object
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Create default root list
		FileHolder fileHolder;

		// Primary device external storage path
		rootEntries.clear();
		String primaryPath = StorageFileUtils.getPrimaryStorageRoot(activity);
		fileHolder = new FileHolder(new File(primaryPath));
		rootEntries.add(fileHolder);

		// Other external storage paths (e.g., SD card)
		for (String extPath : StorageFileUtils.getExternalStorageRoots(activity)) {
			fileHolder = new FileHolder(new File(extPath));
			rootEntries.add(fileHolder);
		}

		// Set file list
		setFileList(rootEntries, 0);

		// Request storage permission
		boolean flag;
		// From Android R, broad access comes from all-files access rather than the runtime storage
		// permissions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			flag = !Environment.isExternalStorageManager();
		} else {
			flag = (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					|| (activity.checkSelfPermission(
							Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
		}
		if (flag) {
			// Android 11 and later - open storage permission settings screen
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// Opens the all-files-access screen for the package named in this URI. The result
				// is not awaited; the check runs again on the next onCreateView.
				Uri uri = Uri.parse("package:com.brisazo.dsfile");
				Intent intent = new Intent(
						Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
				activity.startActivity(intent);
			}

			// Android 10 and earlier - request WRITE_EXTERNAL_STORAGE permission
			else if ((activity.checkSelfPermission(
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					|| (activity.checkSelfPermission(
							Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
				// The rationale toast appears only when the system says an explanation is due. The
				// request follows either way.
				if (activity.shouldShowRequestPermissionRationale(
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Toast.makeText(
							activity,
							activity.getString(R.string.storage_permission_str),
							Toast.LENGTH_SHORT).show();
				}
				activity.requestPermissions(new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE
				}, 0x0399);
			}
		}

		// Use options menu
		setHasOptionsMenu(true);

		return view;
	}

	/**
	 * Directory list task
	 */
	public static class ListTask extends BackgroundTask {
		// File/Directory path
		public final FileHolder fileHolder;

		// 파일/디렉토리 리스트
		public String path;
		public final ArrayList<FileHolder> fileList;

		/**
		 * Initialization constructor method
		 *
		 * @param activity  Activity object
		 * @param fh        FileHolder object
		 * @param callback  ResultCallback object
		 */
		public ListTask(
				final Activity activity,
				final FileHolder fh,
				final ResultCallback callback) {
			super(activity, callback);
			this.fileHolder = fh;
			this.fileList = new ArrayList<>();
		}

		/**
		 * Task execute override method
		 *
		 * @param subscriber emitter object
		 */
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			// Directory path
			path = fileHolder.absolutePath;

			// 배열 초기화
			fileList.clear();

			// 디렉토리 접근
			final File[] list = fileHolder.file.listFiles();
			// listFiles returns null for an unreadable path or a non-directory. That yields an
			// empty list, not an error.
			if (list != null) {
				// 숨김 파일 제외
				for (final File file : list) {
					// Names starting with "." are never listed.
					if (!file.getName().startsWith(".")) {
						fileList.add(new FileHolder(file));
					}
				}
			}

			// Check cancel
			if (isCancelled(subscriber)) {
				// Cancelled after the scan: nothing is reported and the shown list stays as it
				// was.
				return;
			}

			// 결과 확인
			final ProgressUpdate pg;
			// An empty result, whether the folder is empty or unreadable, is reported as -1.
			// onTaskResult then shows the empty view.
			if (fileList.size() > 0) {
				pg = new ProgressUpdate(-1, 1);
			} else {
				pg = new ProgressUpdate(-1, -1);
			}
			subscriber.onNext(pg);
			subscriber.onComplete();
		}

		/**
		 * Progress override method
		 *
		 * @param progress Integer object
		 */
		@Override
		public void onProgress(Integer progress) {
			// Required override method
		}

		/**
		 * PreExecute override method
		 */
		@Override
		public void onPreExecute() {
			// Required override method
		}

		/**
		 * Result override method
		 *
		 * @param result ProgressUpdate object
		 */
		@Override
		public void onResult(ProgressUpdate result) {
			final Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				Bundle bundle = new Bundle();
				bundle.putString("filepath", path);
				bundle.putParcelableArrayList("filelist", fileList);
				// 903 is the id onTaskResult handles as a finished listing. The path and list go
				// back in the bundle.
				callback.onTaskResult(903, result.code, bundle);
			}
		}
	}

	/**
	 * File move task
	 */
	public static class MoveTask extends BackgroundTask {
		// Move progress dialog
		public ProgressDialogHelper progressDialog;

		// Parent directory
		public final ArrayList<FileHolder> files;
		public final String parentPath;

		// Folder path to move
		public final String targetPath;

		// Current file name being moved
		public static String currentName;

		// 총 파일 개수, 총 디렉토리 개수, 총 용량
		public long[] totals = { 0L, 0L, 0L };

		public int movedCount; // 이동한 파일 수
		public long bytesDone; // 이동한 바이트 수 (진행률용)
		public boolean allowRename; // rename 허용 여부

		// 에러 메시지
		public String errorMessage;

		/**
		 * Initialization constructor method
		 *
		 * @param activity Activity object
		 * @param files    FileHolder file ArrayList
		 * @param path     String type path
		 * @param callback ResultCallback object
		 */
		public MoveTask(
				final Activity activity,
				final ArrayList<FileHolder> files,
				final String path,
				final ResultCallback callback) {
			super(activity, callback);
			this.files = files;
			// The list must not be empty; get(0) throws otherwise. parentPath comes from the first
			// entry and is the folder reloaded afterwards, so all entries are taken to share one
			// parent.
			this.parentPath = this.files.get(0).file.getParent();
			this.targetPath = path;
		}

		/**
		 * Task execute override method
		 *
		 * @param subscriber emitter object
		 */
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			movedCount = 0;
			bytesDone = 0;

			// 대상 경로 검사 (true 이면 DocumentFile 로 기록)
			boolean useDocumentFile = StorageFileUtils.isNotWritable(new File(targetPath));

			ProgressUpdate pg;

			// The rename-only path runs only when all three hold: the target is writable per
			// isNotWritable, the caller allowed renaming (same storage root), and totals[0] is zero.
			// It renames only checked holders. An entry whose rename fails (a folder of that name
			// is already there) is moved entry by entry instead.
			if (!useDocumentFile && allowRename && totals[0] == 0L) {
				// 루트 파일 전부 checked → 일단 이름변경 시도
				for (final FileHolder fileHolder : files) {
					if (fileHolder.checked) {
						String newPath = targetPath + "/" + fileHolder.fileName;
						boolean success = fileHolder.file.renameTo(new File(newPath));
						if (!success) {
							Log.e(TAG2, "rename fail: " + fileHolder.fileName);
							int res = moveEntry(subscriber, fileHolder.file, new File(targetPath), useDocumentFile);
							if (res == -1 || res == -4) {
								subscriber.onNext(new ProgressUpdate(-1, res));
								return;
							}
						}
					}
				}
			} else {
				// 기존 copy + delete 방식
				File targetFile = new File(targetPath);
				for (final FileHolder fileHolder : files) {
					// useDocumentFile here is the isNotWritable result. copyFile takes it as its useDocumentFile
					// flag and then writes through a DocumentFile stream instead of a
					// FileOutputStream.
					int res = moveEntry(subscriber, fileHolder.file, targetFile, useDocumentFile);

					if (isCancelled(subscriber) || res == -3) // Cancel
						return;

					if (res == -4) { // Permission
						pg = new ProgressUpdate(-1, -4);
						subscriber.onNext(pg);
						return;
					}

					if (res == -1) { // I/O Error
						pg = new ProgressUpdate(-1, -1);
						subscriber.onNext(pg);
						return;
					}
				}

				if (isCancelled(subscriber))
					return;
			}

			pg = new ProgressUpdate(-1, 1);
			subscriber.onNext(pg);
		}

		/**
		 * Progress override method
		 *
		 * @param progress Integer object
		 */
		@Override
		public void onProgress(Integer progress) {
			final int p = progress;
			if (p == 999) {
				progressDialog.setMessage(currentName);
				progressDialog.setProgress(0);
			} else {
				progressDialog.setProgress(p);
			}
		}

		/**
		 * PreExecute override method
		 */
		@Override
		public void onPreExecute() {
			final Activity activity = activityRef.get();

			progressDialog = new ProgressDialogHelper(activity);
			progressDialog.dialog.setTitle(activity.getString(R.string.menu_move));
			progressDialog.setMessage("");
			// Cancelling disposes the running task and reports 908 with code 0. onTaskResult
			// reloads parentPath for any code, so the source folder is refreshed.
			progressDialog.cancelListener = dialog -> {
				final Activity currentActivity = activityRef.get();
				if (currentActivity != null && !currentActivity.isFinishing() && subscription != null && !subscription.isDisposed()) {
					subscription.dispose(); // Cancel Task
					ToastUtils.showCenteredToast(currentActivity,
							currentActivity.getString(R.string.file_move_canceled));

					Bundle bundle = new Bundle();
					bundle.putString("filepath", parentPath);
					callback.onTaskResult(908, 0, bundle);
				}
			};

			progressDialog.dialog.show();
		}

		/**
		 * Result override method
		 *
		 * @param result ProgressUpdate object
		 */
		@Override
		public void onResult(ProgressUpdate result) {
			String msg;
			final Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			progressDialog.dialog.dismiss();

			Bundle bundle = new Bundle();
			bundle.putString("filepath", parentPath);

			if (result.code == 1) {
				msg = activity.getString(R.string.file_move_complete);

				if (movedCount > 0) {
					msg = msg + "\n" + movedCount + " " + activity.getString(R.string.moved_str);
				}

				ToastUtils.showCenteredToast(activity, msg);

			} else if (result.code != -4) {
				msg = activity.getString(R.string.error_file_move) + "\n(" + errorMessage + ")";
				ToastUtils.showCenteredToast(activity, msg);
			}
			callback.onTaskResult(908, result.code, bundle);
		}

		/**
		 * 단일 파일 Copy
		 */
		public final int copyFile(ObservableEmitter<ProgressUpdate> subscriber, File src, File dst, boolean useDocumentFile) {
			final Activity activity = activityRef.get();

			// 파일 존재 시 → 덮어쓰기
			if (dst.exists()) {
				int ret = StorageFileUtils.deleteFile(activity, dst);
				if (ret == -1 || ret == -4) {
					return ret;
				}
			}

			currentName = src.getName();
			// onProgress treats 999 as a file-change marker: it shows currentName and resets the
			// bar to 0, so currentName has to be assigned first. currentName is static and shared
			// by every MoveTask.
			ProgressUpdate pg = new ProgressUpdate(999, 3);
			ObservableEmitter<ProgressUpdate> emitter = subscriber;
			emitter.onNext(pg);

			try {
				OutputStream os;
				if (useDocumentFile) {
					DocumentFile distDf = StorageFileUtils.getDocumentFile(activity, dst);
					if (distDf != null) {
						os = activity.getContentResolver().openOutputStream(distDf.getUri());
					} else {
						return -4;
					}
				} else {
					os = new BufferedOutputStream(new FileOutputStream(dst), 8192);
				}
				BufferedInputStream is = new BufferedInputStream(new FileInputStream(src), 8192);

				byte[] buf = new byte[4096];
				int c;
				int lastPercent = -1;
				while ((c = is.read(buf)) != -1) {
					os.write(buf, 0, c);
					bytesDone += c;
					if (totals[2] > 0) {
						// The percentage covers the whole batch, not the current file. With
						// totals[2] = 8,000,000 and 2,000,000 bytes done it is 25. Only changed
						// values are sent, and lastPercent restarts at -1 for each file, so each
						// file's first chunk sends the current value again.
						int percent = (int) (bytesDone * 100L / totals[2]);
						if (percent != lastPercent) {
							emitter.onNext(new ProgressUpdate(percent, 3));
							lastPercent = percent;
						}
					}
				}

				if (isCancelled(emitter)) {
					is.close();
					os.close();
					return -3;
				}

				is.close();
				os.close();

				return 1;
			} catch (IOException e) {
				Log.e(TAG2, "FileMoveTask.copyFile error. " + e.getMessage());
				errorMessage = e.getMessage();
				return -1;
			}
		}

		/**
		 * rename (같은 파일시스템일 때 빠른 이동)
		 */
		public final int renameFile(ObservableEmitter<ProgressUpdate> subscriber, File src, File dst) {
			final Activity activity = activityRef.get();

			// 파일 존재 시 → 덮어쓰기
			if (dst.exists()) {
				int ret = StorageFileUtils.deleteFile(activity, dst);
				if (ret == -1 || ret == -4) {
					return ret;
				}
			}

			currentName = src.getName();
			ProgressUpdate pg = new ProgressUpdate(999, 3);
			ObservableEmitter<ProgressUpdate> emitter = subscriber;
			emitter.onNext(pg);

			boolean success = src.renameTo(dst);
			if (!success) {
				return -1;
			}

			// rename 성공하면 단일 파일 전송 완료 처리
			bytesDone += dst.length();

			if (totals[2] > 0) {
				int percent = (int) (bytesDone * 100L / totals[2]);
				emitter.onNext(new ProgressUpdate(percent, 3));
			}

			return 1;
		}

		/**
		 * 폴더 단위 Move
		 */
		public final int moveEntry(ObservableEmitter<ProgressUpdate> subscriber, File src, File dstDir, boolean useDocumentFile) {
			final Activity activity = activityRef.get();

			try {
				File dst = new File(dstDir, src.getName());

				if (src.isDirectory()) {
					int ret = StorageFileUtils.createDirectory(activity, dst);
					if (ret == -1 || ret == -4) {
						return ret;
					}

					File[] children = src.listFiles();
					if (children != null) {
						for (File child : children) {
							int childResult = moveEntry(subscriber, child, dst, useDocumentFile);
							// Any negative code stops the walk at once, and the partly moved
							// source folder stays where it is.
							if (childResult < 0)
								return childResult; // error or cancel
							if (isCancelled(subscriber))
								return -3;
						}
					}

					// 소스 폴더 삭제 (빈 폴더 또는 남은 폴더 제거)
					int del = StorageFileUtils.deleteFile(activity, src);
					if (del < 0)
						return del;
				} else {
					// 파일 move → rename 시도
					if (allowRename && !useDocumentFile) {
						int ret = renameFile(subscriber, src, dst);
						if (ret < 0)
							return ret;
						movedCount++;
					} else {
						int ret = copyFile(subscriber, src, dst, useDocumentFile);
						if (ret == 1 || ret == 4) { // 성공적으로 이동됨
							movedCount++;
							StorageFileUtils.deleteFile(activity, src); // 원본 삭제
						} else if (ret < 0) {
							return ret;
						}
					}
					// ✅ 전체 용량을 모르면 파일 1개 move 완료 시 진행률 직접 업데이트
					if (totals[2] <= 0) {
						ProgressUpdate pg = new ProgressUpdate(100, 3);
						subscriber.onNext(pg);
					}
				}
				return 1;
			} catch (Exception e) {
				Log.e(TAG2, e.getMessage());
				errorMessage = e.getMessage();
				// Any exception in the walk becomes -1, which subscribe reports as an I/O error.
				return -1;
			}
		}
	}

	/**
	 * File copy task
	 */
	public static class CopyTask extends BackgroundTask {
		// Copy progress dialog
		public ProgressDialogHelper progressDialog;

		// 부모 디렉토리
		public final ArrayList<FileHolder> files;
		public final String parentPath;

		// 복사할 폴더 경로
		public final String targetPath;

		// 현재 복사 중 파일명
		public static String currentName;

		// 총 파일 개수, 총 디렉토리 개수, 총 용량
		public long[] totals = { 0L, 0L, 0L };

		public int copiedCount;  // 복사한 파일 수
		public int skippedCount; // 건너뛴 파일 수
		public long bytesDone;   // 복사한 바이트 수 (진행률용)
		public boolean overwrite;  // 덮어쓰기 여부

		// 에러 메시지
		public String errorMessage;

		/**
		 * Initialization constructor method
		 *
		 * @param activity Activity object
		 * @param files    FileHolder file ArrayList
		 * @param path     String type path
		 * @param callback ResultCallback object
		 */
		public CopyTask(
				final Activity activity,
				final ArrayList<FileHolder> files,
				final String path,
				final ResultCallback callback) {
			super(activity, callback);
			this.files = files;
			// Same precondition as MoveTask: a non-empty list whose first entry's parent is
			// reloaded when the task ends.
			this.parentPath = this.files.get(0).file.getParent();
			this.targetPath = path;
		}

		/**
		 * Task execute override method
		 *
		 * @param subscriber emitter object
		 */
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			File dst = new File(targetPath);
			copiedCount = 0;
			skippedCount = 0;
			bytesDone = 0;

			ProgressUpdate pg;
			for (final FileHolder fileHolder : files) {
				int res = copyEntry(subscriber, fileHolder.file, dst, overwrite);

				if (isCancelled(subscriber) || res == -3)    // Cancel
					return;

				if (res == -1) {    // I/O Error
					pg = new ProgressUpdate(-1, -1);
					subscriber.onNext(pg);
					return;
				} else if (res == -4) {    // Permission
					pg = new ProgressUpdate(-1, -4);
					subscriber.onNext(pg);
					return;
				}
			}

			if (isCancelled(subscriber))
				return;
			pg = new ProgressUpdate(-1, 1);
			subscriber.onNext(pg);
		}

		/**
		 * Progress override method
		 *
		 * @param progress Integer object
		 */
		@Override
		public void onProgress(Integer progress) {
			final int p = progress;
			if (p == 999) {
				progressDialog.setMessage(currentName);
				progressDialog.setProgress(0);
			} else {
				progressDialog.setProgress(p);
			}
		}

		/**
		 * PreExecute override method
		 */
		@Override
		public void onPreExecute() {
			final Activity activity = activityRef.get();

			progressDialog = new ProgressDialogHelper(activity);
			progressDialog.dialog.setTitle(activity.getString(R.string.menu_copy));
			progressDialog.setMessage("");
			// Same cancel handling as in MoveTask, reported as 907 with code 0.
			progressDialog.cancelListener = dialog -> {
				final Activity currentActivity = activityRef.get();
				if (currentActivity != null && !currentActivity.isFinishing() && subscription != null && !subscription.isDisposed()) {
					subscription.dispose(); // Cancel Task
					ToastUtils.showCenteredToast(currentActivity,
							currentActivity.getString(R.string.file_copy_canceled));

					Bundle bundle = new Bundle();
					bundle.putString("filepath", parentPath);
					callback.onTaskResult(907, 0, bundle);
				}
			};

			progressDialog.dialog.show();
		}

		/**
		 * Result override method
		 *
		 * @param result ProgressUpdate object
		 */
		@Override
		public void onResult(ProgressUpdate result) {
			String msg;
			final Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			progressDialog.dialog.dismiss();

			Bundle bundle = new Bundle();
			bundle.putString("filepath", parentPath);

			if (result.code == 1) {
				msg = activity.getString(R.string.file_copy_complete);

				if (copiedCount > 0) {
					msg = msg + "\n" + copiedCount + " " + activity.getString(R.string.copied_str);
				}

				// The skip count follows the copy count on the same line after a comma, or starts
				// a new line when nothing was copied.
				if (skippedCount > 0) {
					if (copiedCount > 0) {
						msg = msg + ", ";
					} else {
						msg = msg + "\n";
					}
					msg = msg + skippedCount + " " + activity.getString(R.string.skipped_str);
				}

				ToastUtils.showCenteredToast(activity, msg);

			} else if (result.code != -4) {
				msg = activity.getString(R.string.error_file_copy) + "\n(" + errorMessage + ")";
				ToastUtils.showCenteredToast(activity, msg);
			}
			callback.onTaskResult(907, result.code, bundle);
		}

		/**
		 * Single file copy
		 *
		 * @param subscriber emitter object
		 * @param src        Source file File object
		 * @param dst        Destination file File object
		 * @return int 1 : 성공, -5 : 건너뜀, -1 : 실패, -3 : 취소, -4 : 권한 없음
		 */
		public final int copyFile(ObservableEmitter<ProgressUpdate> subscriber, File src, File dst, boolean overwrite) {
			final Activity activity = activityRef.get();
			boolean useDocumentFile;

			// 파일 존재 시 → 덮어쓰기 or 건너뜀
			if (dst.exists()) {
				if (!overwrite) {
					// -5 is counted as skipped by copyEntry and does not stop the batch.
					return -5; // 건너뜀
				}
				// 덮어쓰기: 기존 파일 삭제 후 이어서 복사 진행
				int ret = StorageFileUtils.deleteFile(activity, dst);
				if (ret == -1 || ret == -4) {
					return ret;
				}
				// A delete result of 4 is taken to mean the old file went the DocumentFile way, so
				// the new one is written that way too.
				useDocumentFile = ret == 4;
			} else {
				// 파일 생성
				try {
					// If createNewFile returns false or throws, output goes through a DocumentFile
					// stream instead, and copyFile returns -4 when there is no such document.
					useDocumentFile = !dst.createNewFile();
				} catch (IOException e) {
					useDocumentFile = true;
				}
			}

			try {
				OutputStream os;
				if (useDocumentFile) {
					DocumentFile distDf = StorageFileUtils.getDocumentFile(activity, dst);
					if (distDf != null) {
						os = activity.getContentResolver().openOutputStream(distDf.getUri());
					} else {
						return -4;
					}
				} else {
					os = new BufferedOutputStream(new FileOutputStream(dst), 8192);
				}
				BufferedInputStream is = new BufferedInputStream(new FileInputStream(src), 8192);

				currentName = src.getName();
				// Same 999 marker as in MoveTask, sent only after both streams are open. A file
				// whose output cannot be opened never shows its name.
				ProgressUpdate pg = new ProgressUpdate(999, 3);
				ObservableEmitter<ProgressUpdate> emitter = subscriber;
				emitter.onNext(pg);

				byte[] buf = new byte[4096];
				int c;
				int lastPercent = -1; // 마지막으로 보낸 퍼센트 기억

				while ((c = is.read(buf)) != -1) {
					os.write(buf, 0, c);
					bytesDone += c; // 실제 복사된 바이트 누적

					if (totals[2] > 0) {
						// Same batch-wide percentage as in MoveTask: 6,000,000 of 24,000,000 bytes
						// gives 25, sent only when it changes.
						int percent = (int) (bytesDone * 100L / totals[2]);
						if (percent != lastPercent) { // 퍼센트 값이 다를 때만 emit
							emitter.onNext(new ProgressUpdate(percent, 3));
							lastPercent = percent;
						}
					}
				}

				is.close();
				os.close();

				if (isCancelled(emitter)) {
					return -3;
				}
				return 1;
			} catch (IOException e) {
				Log.e(TAG2, "copyFile: " + e.getMessage());
				errorMessage = e.getMessage();
				return -1;
			}
		}

		/**
		 * Directory recursive copy
		 *
		 * @param subscriber emitter object
		 * @param src        Source file File object
		 * @param dstDir     Destination directory
		 * @return 1: Success, negative: error code
		 */
		public final int copyEntry(ObservableEmitter<ProgressUpdate> subscriber, File src, File dstDir, boolean overwrite) {
			final Activity activity = activityRef.get();
			try {
				File dst = new File(dstDir, src.getName());

				if (src.isDirectory()) {
					int ret = StorageFileUtils.createDirectory(activity, dst);
					if (ret == -1 || ret == -4) {
						return ret;
					}
					File[] listFiles = src.listFiles();
					if (listFiles != null) {
						for (final File file : listFiles) {
							int childResult = copyEntry(subscriber, file, dst, overwrite);
							if (childResult < 0)
								return childResult;
							if (isCancelled(subscriber))
								return -3;
						}
					}
				} else { // 파일일 경우
					int ret = copyFile(subscriber, src, dst, overwrite);
					if (ret == -5) { // 건너뜀 (파일 존재, overwrite 미사용)
						skippedCount++;
					} else {
						if (ret != 1 && ret != 4) {
							return ret;
						}
						copiedCount++; // 성공적으로 복사됨
					}

					// ✅ 전체 용량을 모르면 파일 1개 copy 완료 시 진행률 직접 업데이트
					if (totals[2] <= 0) {
						ProgressUpdate pg = new ProgressUpdate(100, 3);
						subscriber.onNext(pg);
					}
				}
				return 1;
			} catch (Exception e) {
				Log.e(TAG2, e.getMessage());
				errorMessage = e.getMessage();
				// Any exception in the walk becomes -1, which subscribe reports as an I/O error.
				// errorMessage feeds the failure toast.
				return -1;
			}
		}
	}

	/**
	 * Delete task
	 */
	public static class DeleteTask extends BackgroundTask {
		// 부모 디렉토리
		public final ArrayList<FileHolder> files;
		public final String parentPath;

		/**
		 * Initialization constructor method
		 *
		 * @param activity Activity object
		 * @param files    FileHolder file ArrayList
		 * @param callback ResultCallback object
		 */
		public DeleteTask(
				final Activity activity,
				final ArrayList<FileHolder> files,
				final ResultCallback callback) {
			super(activity, callback);
			this.files = files;
			// A non-empty list is required here too. The first entry's parent is reloaded after
			// deleting.
			this.parentPath = this.files.get(0).file.getParent();
		}

		/**
		 * Task execute override method
		 *
		 * @param subscriber emitter object
		 */
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			final Activity activity = activityRef.get();

			ProgressUpdate pg;
			int result = 1;
			for (final FileHolder fileHolder : files) {
				result = StorageFileUtils.deleteRecursively(activity, fileHolder.file);
				// Stops at the first negative result; later entries are left untouched.
				if (result < 0) {
					break;
				}
			}
			if (isCancelled(subscriber))
				return;

			// 결과 확인
			if (result > 0) {
				pg = new ProgressUpdate(-1, 1);
				subscriber.onNext(pg);
			} else if (result == -4) {
				pg = new ProgressUpdate(-1, -4);
				subscriber.onNext(pg);
			} else {
				pg = new ProgressUpdate(-1, -1);
				subscriber.onNext(pg);
			}
			subscriber.onComplete();
		}

		/**
		 * Progress override method
		 *
		 * @param progress Integer object
		 */
		@Override
		public void onProgress(Integer progress) {
			// Required override method
		}

		/**
		 * PreExecute override method
		 */
		@Override
		public void onPreExecute() {
			// Required override method
		}

		/**
		 * Result override method
		 *
		 * @param result ProgressUpdate object
		 */
		@Override
		public void onResult(ProgressUpdate result) {
			final Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				Bundle bundle = new Bundle();
				bundle.putString("filepath", parentPath);
				callback.onTaskResult(904, result.code, bundle);
			}
		}
	}

	/**
	 * onCreateOptionsMenu override method
	 *
	 * @param menu     Menu object
	 * @param inflater MenuInflater object
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * onPrepareOptionsMenu override method
	 *
	 * @param menu Menu object
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (selectionMode) {
			SpannableString s = new SpannableString(getString(R.string.menu_delete));
			// With nothing selected, delete is drawn grey and items 0 to 4 are disabled.
			if (countSelected() == 0) { // No selected files
				s.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, s.length(), 0);
			} else {
				s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
			}

			menu.clear();
			menu.add(1, 1, 1, getString(R.string.menu_upload));	// 선택한 파일 업로드(전송)
			menu.add(2, 2, 2, getString(R.string.menu_move));	// 선택한 파일/디렉토리 이동
			menu.add(2, 3, 3, getString(R.string.menu_copy));	// 선택한 파일/디렉토리 복사
			menu.add(2, 4, 4, getString(R.string.menu_rename));	// 선택한 파일/디렉토리 이름변경
			menu.add(3, 5, 5, s);								// 선택한 파일삭제
			menu.add(4, 6, 6, getString(R.string.menu_selectall)); // 전체선택
			menu.add(4, 7, 7, getString(R.string.menu_clearall));  // 전체해제

			// getItem indexes follow the add order: 0 upload, 1 move, 2 copy, 3 rename, 4 delete.
			// Reordering the adds changes which item gets disabled. Rename needs exactly one
			// selected item.
			if (countSelected() == 0) {
				menu.getItem(0).setEnabled(false);
				menu.getItem(1).setEnabled(false);
				menu.getItem(2).setEnabled(false);
				menu.getItem(3).setEnabled(false);
				menu.getItem(4).setEnabled(false);
			} else if (countSelected() > 1) {
				menu.getItem(3).setEnabled(false);
			}

			SynologyData synologyData = ApiClient.session;
			String sid;
			if (synologyData != null)
				sid = synologyData.cookie;
			else
				sid = "";
			// Upload needs a session cookie. With no Synology data, or a null or empty cookie, it
			// stays disabled.
			if (sid == null || sid.equals("")) {
				menu.getItem(0).setEnabled(false);
			}
		} else {
			super.onPrepareOptionsMenu(menu);
		}
	}

	/**
	 * onOptionsItemSelected override method
	 *
	 * @param item MenuItem object
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		String parentPath = headerText.getText().toString();
		int requestCode;
		String fileName = "";
		int len = 0;

		for (final FileHolder fh : fileItems) {
			if (fh.checked) {
				if (len == 0) {
					fileName = fh.fileName;
				}
				len++;
			}
		}
		// Builds the label passed to the picker. Three selected items give "a.txt and 2 item(s)".
		if (len > 1) {
			fileName = fileName + " and " + (len - 1) + " item(s)";
		}

		// Process menu item select
		final int id = item.getItemId();
		switch (id) {
			case 1:
				// Show local file upload
				intent = new Intent(activity, DirSelectActivity.class);
				intent.putExtra("mode", "synology");
				intent.putExtra("action", "upload");
				intent.putExtra("filename", fileName);
				intent.putExtra("path", "");
				// 912, 908 and 907 are the request codes onActivityResult dispatches on.
				requestCode = 912;
				startActivityForResult(intent, requestCode);
				return true;

			case 2:
				// Show whole directory mode
				intent = new Intent(activity, DirSelectActivity.class);
				intent.putExtra("mode", "local");
				intent.putExtra("action", "move");
				intent.putExtra("filename", fileName);
				intent.putExtra("path", parentPath);
				requestCode = 908;
				startActivityForResult(intent, requestCode);
				return true;

			case 3:
				// Show whole directory mode
				intent = new Intent(activity, DirSelectActivity.class);
				intent.putExtra("mode", "local");
				intent.putExtra("action", "copy");
				intent.putExtra("filename", fileName);
				intent.putExtra("path", parentPath);
				requestCode = 907;
				startActivityForResult(intent, requestCode);
				return true;

			case 4:
				// Rename file/directory
				if (selectionMode) {
					final int size = fileItems.size();
					// Renames only the first checked item in list order.
					for (int i = 0; i < size; i++) {
						FileHolder fileHolder = fileItems.get(i);
						if (fileHolder.checked) {
							showRenameDialog(i);
							break;
						}
					}
				}
				return true;

			case 5:
				// Delete files/directories
				confirmDelete(-1);
				return true;

			case 6:
				// All select
				if (selectionMode) {
					for (final FileHolder fileHolder : fileItems) {
						fileHolder.checked = true;
					}
					setSelectionMode(true);
				}
				return true;

			case 7:
				// All deselect
				if (selectionMode) {
					for (final FileHolder fileHolder : fileItems) {
						fileHolder.checked = false;
					}
					setSelectionMode(true);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * onItemClick override method
	 *
	 * @param view     View object
	 * @param position Integer type position
	 */
	@Override
	public void onItemClick(View view, int position) {
		super.onItemClick(view, position);

		if (loading || selectionMode)
			return;

		FileHolder fileHolder = fileItems.get(position);
		if (fileHolder.directory) {
			pendingName = null;
			setLoading(true);

			new ListTask(activity, fileHolder, this).execute();
		} else { // Open file
			Intent intent;
			File file;
			String ext, mimeType;

			file = fileHolder.file;
			ext = fileHolder.extension;
			mimeType = mimeTypeRegistry.getMimeType(fileHolder.fileName);
			// Without a license only video and application MIME types may be opened.
			if (!ApiClient.licensed && !mimeType.contains("video/") && !mimeType.contains("application/")) { // Unlicensed, Except : Video/Apk file
				ToastUtils.showCenteredToast(activity, getString(R.string.unlicensed_dialog_notice));
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
				Context context = requireContext();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Uri apkUri = FileProvider.getUriForFile(context, "com.brisazo.dsfile.provider", file);
					intent.setDataAndType(apkUri, mimeType);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// From P the package installer is also granted read access to the URI so it
					// can open the file.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
						context.grantUriPermission("com.google.android.packageinstaller", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					Uri apkUri = Uri.fromFile(file);
					intent.setDataAndType(apkUri, mimeType);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				// Apk File
				if (ext.equals("apk")) { // Android Package Install
					intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
				} else if (mimeType.contains("video/")) {
					VideoPlayerInfo videoPlayerInfo = VideoPlayerInfo.find(getContext());
					if (videoPlayerInfo != null) {
						intent.setPackage(videoPlayerInfo.packageName);
						intent.setClassName(videoPlayerInfo.packageName, videoPlayerInfo.className);
						intent.putExtra("secure_uri", true);
						String title = fileHolder.fileName.trim();
						if (Hawk.contains(title)) {
							// A positive stored value for this title makes the user choose between
							// continuing and starting over. The method returns here and the dialog
							// listeners take over.
							int savedPosition = Hawk.get(title);
							if (savedPosition > 0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle(getString(R.string.confirm_str));
								builder.setMessage(getString(R.string.continue_playback));
								builder.setCancelable(false);
								builder.setPositiveButton(getString(R.string.continue_str), new LocalIntentListener(this, fileHolder, intent, savedPosition));
								builder.setNegativeButton(getString(R.string.start_str), new LocalIntentCancelListener(this, fileHolder, intent));
								builder.show();
								return;
							} else {
								Hawk.delete(title);
							}
						}
						launchVideoPlayer(fileHolder, intent, -1);
						return;
					}
				}

				// Start activity
				try {
					startActivity(intent);
				} catch (Exception e) {
					ToastUtils.showCenteredToast(activity, getString(R.string.launch_no_app));
				}
			}
		}
	}

	/**
	 * 자막 파일과 함께 비디오 플레이어를 실행한다.
	 */
	public final void launchVideoPlayer(FileHolder fileHolder, Intent intent, int position) {
		int duration = -1;

		// The position is moved back 5000 before it is passed on: 65000 becomes 60000. Anything up
		// to 5000, including -1, becomes 1. The duration passed is always -1.
		if (position > 5000) {
			position -= 5000;
		} else {
			position = 1;
		}

		intent.putExtra("position", position);
		intent.putExtra("duration", duration);
		intent.putExtra("return_result", true);

		String videoBaseName = fileHolder.getNameWithoutExtension();
		ArrayList<FileHolder> fileHolderList = new ArrayList<>();
		for (final FileHolder holder : fileItems) {
			if (!holder.directory) {
				// Subtitle candidates are files in the current listing whose name starts with the
				// video's base name and that have one of these extensions. For example, movie.mp4
				// picks up movie.srt and movie.en.srt.
				if (holder.fileName.startsWith(videoBaseName)) {
					String ext = holder.extension;
					if (ext.equals("smi") || ext.equals("srt") || ext.equals("ass") || ext.equals("sub")
							|| ext.equals("txt") || ext.equals("idx") || ext.equals("mpl") || ext.equals("psb")
							|| ext.equals("pjs") || ext.equals("vtt")) {
						fileHolderList.add(holder);
					}
				}
			}
		}
		if (fileHolderList.size() > 0) {
			ArrayList<Uri> uriList = new ArrayList<>();
			ArrayList<String> uriNames = new ArrayList<>();
			for (int i = 0; i < fileHolderList.size(); i++) {
				File file = fileHolderList.get(i).file;
				uriList.add(Uri.fromFile(file));
				uriNames.add(fileHolderList.get(i).fileName);
			}

			// subs and subs.name are parallel arrays: each name belongs to the URI at the same
			// index.
			Uri[] uris = uriList.toArray(new Uri[uriList.size()]);
			intent.putExtra("subs", uris);
			String[] uriNameArray = uriNames.toArray(new String[uriNames.size()]);
			intent.putExtra("subs.name", uriNameArray);
		}

		// Start activity
		try {
			// Started from the activity with request code 924 and return_result set.
			activity.startActivityForResult(intent, 924);
		} catch (Exception e) {
			ToastUtils.showCenteredToast(activity, getString(R.string.launch_no_app));
		}
	}

	/**
	 * 폴더 목록을 다시 읽는다.
	 */
	public static void listDirectory(LocalFragment fragment, FileHolder folder) {
		fragment.setLoading(true);
		new ListTask(fragment.activity, folder, fragment).execute();
	}

	public static void enqueueUpload(LocalFragment fragment, String dirPath, boolean overwrite) {
		fragment.setLoading(true);

		TaskData task;
		String parentName = fragment.headerText.getText().toString();
		ArrayList<String> fileList = new ArrayList<>();
		for (final FileHolder holder : fragment.fileItems) {
			if (holder.checked) {
				if (holder.directory) { // Is Directory?
					ArrayList<String> dirList = fragment.listFilesRecursive(holder.fileName, holder.file);
					if (dirList != null)
						fileList.addAll(dirList);
				} else {
					fileList.add(holder.fileName);
				}
			}
		}

		for (final String srcName : fileList) {
			String parentPath = parentName + "/" + srcName;
			String targetPath;
			// Entries from listFilesRecursive carry their folder path. For those the target comes
			// from getParentPath of dirPath plus the entry. A top-level file goes straight to
			// dirPath.
			if (srcName.contains("/")) {
				targetPath = StorageFileUtils.getParentPath(dirPath + "/" + srcName);
			} else {
				targetPath = dirPath;
			}
			task = new TaskData();
			task.mode = 1; // Upload
			// srcFile is the header folder plus the relative name.
			task.srcFile = parentPath;
			task.dstPath = targetPath;
			task.overwrite = overwrite;
			task.status = 1;
			// MainActivity.items is shared, and additions here lock the activity. Other code
			// touching the list has to hold the same lock.
			synchronized (fragment.activity) {
				MainActivity.items.add(task);
			}
		}
		task = new TaskData();
		Bundle bundle = new Bundle();
		bundle.putParcelable("task", task);
		MainActivity.taskReceiver.send(1, bundle);
		fragment.setLoading(false);
		fragment.setSelectionMode(false);
	}

	/**
	 * @param view View
	 * @param position 클릭한 아이템 위치
	 */
	@Override
	public void onMenuClick(View view, int position) {
		// Check root path
		if (isRootPath())
			return;
		// Storage roots have no item menu, so this is not reached on the root list.
		showItemMenu(position);
	}

	/**
	 * @param view View
	 * @param position 선택한 아이템 위치
	 * @return boolean
	 */
	@Override
	public boolean onItemLongClick(View view, int position) {
		// Unlicensed
		if (!ApiClient.licensed) {
			ToastUtils.showCenteredToast(activity, getString(R.string.unlicensed_dialog_notice));
			return true;
		}

		// Long press starts selection with this item checked. It is blocked while loading, while
		// already selecting, and on the root list.
		if (loading || selectionMode)
			return true;
		if (isRootPath())
			return true;
		fileItems.get(position).checked = true;
		setSelectionMode(true);
		return true;
	}

	/**
	 * Item menu
	 *
	 * @param position 선택한 아이템 위치
	 */
	public final void showItemMenu(final int position) {
		// Unlicensed
		if (!ApiClient.licensed) {
			ToastUtils.showCenteredToast(activity, getString(R.string.unlicensed_dialog_notice));
			return;
		}

		RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
		if (vh == null)
			return;

		View view = vh.itemView.findViewById(R.id.menu);
		Activity ctx = activity;
		PopupMenu popupMenu = new PopupMenu(ctx, view);
		Menu menu = popupMenu.getMenu();

		SpannableString s = new SpannableString(getString(R.string.menu_delete));
		s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			menu.setGroupDividerEnabled(true);
		}
		menu.clear();
		menu.add(1, 1, 1, getString(R.string.menu_upload));	// 선택한 파일 업로드(전송)
		menu.add(2, 2, 2, getString(R.string.menu_move));		// 선택한 파일/디렉토리 이동
		menu.add(2, 3, 3, getString(R.string.menu_copy));		// 선택한 파일/디렉토리 복사
		menu.add(2, 4, 4, getString(R.string.menu_rename));	// 선택한 파일/디렉토리 이름변경
		menu.add(3, 5, 5, s);									// 선택한 파일/디렉토리 파일삭제

		SynologyData synologyData = ApiClient.session;
		String sid;
		if (synologyData != null)
			sid = synologyData.cookie;
		else
			sid = "";
		// Same cookie rule as the options menu: no cookie, no upload.
		if (sid == null || sid.equals("")) {
			menu.getItem(0).setEnabled(false);
		}

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent;
				int requestCode;
				String fileName = "";
				int len = 0;

				// Choosing an action checks this item and enters selection mode. Move, copy and
				// upload then act on it together with anything already checked.
				fileItems.get(position).checked = true;
				setSelectionMode(true);
				String parentPath = headerText.getText().toString();
				for (final FileHolder fh : fileItems) {
					if (fh.checked) {
						if (len == 0) {
							fileName = fh.fileName;
						}
						len++;
					}
				}
				if (len > 1) {
					fileName = fileName + " and " + (len - 1) + " item(s)";
				}

				// Process menu item select
				final int id = item.getItemId();
				switch (id) {
					case 1: // Show local file upload
						intent = new Intent(activity, DirSelectActivity.class);
						intent.putExtra("mode", "synology");
						intent.putExtra("action", "upload");
						intent.putExtra("filename", fileName);
						intent.putExtra("path", "");
						requestCode = 912;
						break;
					case 2: // Show whole directory mode
						intent = new Intent(activity, DirSelectActivity.class);
						intent.putExtra("mode", "local");
						intent.putExtra("action", "move");
						intent.putExtra("filename", fileName);
						intent.putExtra("path", parentPath);
						requestCode = 908;
						break;
					case 3: // Show whole directory mode
						intent = new Intent(activity, DirSelectActivity.class);
						intent.putExtra("mode", "local");
						intent.putExtra("action", "copy");
						intent.putExtra("filename", fileName);
						intent.putExtra("path", parentPath);
						requestCode = 907;
						break;
					case 4: // Rename file/directory
						showRenameDialog(position);
						return true;
					case 5: // Delete files/directories
						confirmDelete(position);
						return true;
					default:
						return true;
				}
				startActivityForResult(intent, requestCode);
				return true;
			}
		});
		popupMenu.show();
	}

	public final void confirmDelete(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.confirm_str));
		builder.setMessage(getString(R.string.delete_select));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.ok_str), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();

				// Check list
				ArrayList<FileHolder> files = new ArrayList<>();
				// A negative position deletes every checked item; otherwise only the item at
				// position is deleted.
				if (position < 0) {
					for (final FileHolder fh : fileItems) {
						if (fh.checked) {
							files.add(fh);
						}
					}
				} else {
					files.add(fileItems.get(position));
				}

				// Directory remove task execute
				setLoading(true);
				pendingName = null;
				new DeleteTask(activity, files, LocalFragment.this).execute();
			}
		});

		builder.setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				setSelectionMode(false);
			}
		});
		builder.show();
	}

	public final void showRenameDialog(final int position) {
		FileHolder fileHolder = fileItems.get(position);
		final String parentDir = StorageFileUtils.getParentPath(fileHolder.absolutePath);
		final String oldName = fileHolder.fileName;

		TextInputView v = new TextInputView(activity);
		v.editText.setText(oldName);
		v.editText.setHint(R.string.rename_hint);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.menu_rename) + " : ");
		builder.setMessage(oldName);
		builder.setView(v.layout);
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.ok_str), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();

				String newName = v.getText();
				// A name containing "/" would point into another folder, so it is refused.
				if (newName.contains("/")) {
					setSelectionMode(false);
					ToastUtils.showCenteredToast(activity, getString(R.string.rename_error));
					return;
				}

				File oldFile = fileHolder.file;
				File newFile = new File(parentDir + "/" + newName);

				// 1: 이름변경, 4: DocumentFile 이름변경, -1: 실패, -4: 권한 없음, -5: 이미 존재
				int result;
				// An existing target name gives -5 and nothing is renamed.
				if (!newFile.exists()) {
					// File.renameTo is tried first. If it fails, the rename goes through
					// DocumentsContract on the item's DocumentFile. Without a document the result
					// is -4, which leads to a folder-access request.
					if (!oldFile.renameTo(newFile)) {
						DocumentFile document = StorageFileUtils.getDocumentFile(activity, oldFile);
						if (document != null) {
							result = document.renameTo(newFile.getName()) ? 4 : -1;
						} else {
							result = -4;
						}
					} else {
						result = 1;
					}
				} else {
					result = -5;
				}

				if (result == 1 || result == 4) {
					// pendingName makes the reload focus the renamed entry.
					pendingName = newName;
					listDirectory(LocalFragment.this, new FileHolder(new File(parentDir)));
				} else if (result == -4) {
					setSelectionMode(false);
					StorageFileUtils.requestFolderAccess(LocalFragment.this.getActivity());
				} else if (result == -5) {
					setSelectionMode(false);
					ToastUtils.showCenteredToast(activity, getString(R.string.rename_exist));
				}
			}
		});

		builder.setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				setSelectionMode(false);
			}
		});
		builder.show();
	}

	public final void startCopy(ArrayList<FileHolder> files, String targetPath, long[] totals, boolean overwrite) {
		// Directory copy task execute
		setLoading(true);
		pendingName = null;
		CopyTask task = new CopyTask(activity, files, targetPath, LocalFragment.this);
		// totals and overwrite are read when the task runs, so they must be set before execute.
		task.totals = totals;
		task.overwrite = overwrite;
		task.execute();
	}

	public final void startMove(ArrayList<FileHolder> files, String targetPath, long[] totals, boolean sameRoot) {
		// Directory move task execute
		setLoading(true);
		pendingName = null;
		MoveTask task = new MoveTask(activity, files, targetPath, LocalFragment.this);
		task.totals = totals;
		// sameRoot here is the same-root flag worked out in onActivityResult.
		task.allowRename = sameRoot;
		task.execute();
	}

	/**
	 * Return from activity override method
	 *
	 * @param requestCode request code
	 * @param resultCode result code
	 * @param data returned data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ArrayList<FileHolder> fileHolderList;
		long[] totals;
		String headPath;

		String targetPath;

		if (requestCode == 912) { // UPLOAD
			if (resultCode == Activity.RESULT_OK) {
				targetPath = data.getStringExtra("path");

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog.setTitle(getString(R.string.check_overwrite2));
				alertDialog.setMessage("");

				// specify positive and negative listeners
				alertDialog.setCancelable(true);
				alertDialog.setPositiveButton(R.string.overwrite_str, new LocalPathConfirmListener(this, targetPath));
				alertDialog.setNegativeButton(R.string.cancel_str, new LocalNavigateCurrentListener(this));
				alertDialog.setNeutralButton(R.string.ignore_str, new LocalPathDismissListener(this, targetPath));
				alertDialog.show();
			} else {
				setSelectionMode(false);
				pendingName = null;

				headPath = headerText.getText().toString();
				FileHolder folder = new FileHolder(new File(headPath));
				setLoading(true);
				new ListTask(activity, folder, this).execute();
			}
		} else if (requestCode == 907) { // COPY
			if (resultCode == Activity.RESULT_OK) {
				// 대상폴더 가져오기
				headPath = headerText.getText().toString();
				targetPath = data.getStringExtra("path");
				// Copying into the folder being shown is refused with a toast, and the selection
				// is kept.
				if (!headPath.equals(targetPath)) { // 다른폴더 선택한 경우에만

					// items 비우기
					fileHolderList = new ArrayList<>();
					totals = new long[] { 0L, 0L, 0L };

					// DirSelect Condition : Sub directory select when copying, moving at local folder
					boolean selectError = false;
					for (final FileHolder fileHolder : fileItems) {
						if (fileHolder.checked) {
							String str = fileHolder.absolutePath;
							// Rejects a target equal to or below a selected entry, which would
							// place a folder inside itself. For example, source /storage/x/A with
							// target /storage/x/A/B is refused. The prefix match ends at a path
							// separator, so the sibling /storage/x/AB is allowed.
							if ((targetPath + "/").startsWith(str + "/")) {
								selectError = true;
								break;
							} else {
								// Count files and size
								fileHolderList.add(fileHolder);

								// countFilesAndSize receives the target path. totals[0] is shown
								// to the user as the conflict count, and totals[2] drives the
								// task's percentage.
								long[] entryTotals = StorageFileUtils.countFilesAndSize(fileHolder.file, targetPath);
								totals[0] = totals[0] + entryTotals[0];
								totals[1] = totals[1] + entryTotals[1];
								totals[2] = totals[2] + entryTotals[2];
							}
						}
					}
					if (selectError) {
						fileHolderList.clear();
						String errorText = String.format(getString(R.string.error_select_subfolder), getString(R.string.copy_str));
						ToastUtils.showCenteredToast(activity, errorText);
					} else {
						// Only a positive totals[0] brings up the overwrite question. Otherwise
						// the copy starts directly with overwrite set to true.
						if (totals[0] > 0) {
							// Check overwrite
							final ArrayList<FileHolder> finalFileHolderList = fileHolderList;
							final String finalTargetPath = targetPath;
							final long[] finalTotals = totals;
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
							alertDialog.setTitle(getString(R.string.check_overwrite));
							alertDialog.setMessage(totals[0] + " " + getString(R.string.file_conflict_count));

							// specify positive and negative listeners
							alertDialog.setCancelable(true);
							alertDialog.setPositiveButton(R.string.overwrite_str, new LocalBatchConfirmListener(this, finalFileHolderList, finalTargetPath, finalTotals));
							alertDialog.setNegativeButton(R.string.cancel_str, new LocalNavigateHeaderListener(this));
							alertDialog.setNeutralButton(R.string.ignore_str, new LocalBatchDeleteListener(this, finalFileHolderList, finalTargetPath, finalTotals));
							alertDialog.show();
						} else { // files are not duplicated or directory
							// Continue copy process
							startCopy(fileHolderList, targetPath, totals, true);
						}
					}
				} else {
					String str = String.format(getString(R.string.error_select_samefolder), getString(R.string.copy_str));
					ToastUtils.showCenteredToast(activity, str);
				}
			} else {
				setSelectionMode(false);
				pendingName = null;

				headPath = headerText.getText().toString();
				FileHolder folder = new FileHolder(new File(headPath));
				setLoading(true);
				new ListTask(activity, folder, this).execute();
			}
		} else if (requestCode == 908) { // MOVE
			if (resultCode == Activity.RESULT_OK) {
				// 대상폴더 가져오기
				headPath = headerText.getText().toString();
				targetPath = data.getStringExtra("path");
				boolean sameRoot = false;
				if (!headPath.equals(targetPath)) { // 다른폴더 선택한 경우에만

					// items 비우기
					fileHolderList = new ArrayList<>();
					totals = new long[] { 0L, 0L, 0L };

					// DirSelect Condition : Sub directory select when copying, moving at local folder
					boolean selectError = false;
					for (final FileHolder fileHolder : fileItems) {
						if (fileHolder.checked) {
							String str = fileHolder.absolutePath;
							if ((targetPath + "/").startsWith(str + "/")) {
								selectError = true;
								break;
							} else {
								// Count files and size
								fileHolderList.add(fileHolder);

								long[] entryTotals = StorageFileUtils.countFilesAndSize(fileHolder.file, targetPath);
								totals[0] = totals[0] + entryTotals[0];
								totals[1] = totals[1] + entryTotals[1];
								totals[2] = totals[2] + entryTotals[2];
							}
						}
					}

					// Source and target on the same storage root
					for (final FileHolder fileHolder : rootEntries) {
						// sameRoot is true when the current folder and the target lie under the
						// same storage root. It becomes MoveTask.allowRename.
						if ((headPath.startsWith(fileHolder.absolutePath)) && (targetPath.startsWith(fileHolder.absolutePath))) {
							sameRoot = true;
							break;
						}
					}

					if (selectError) {
						fileHolderList.clear();
						String errorText = String.format(getString(R.string.error_select_subfolder), getString(R.string.move_str));
						ToastUtils.showCenteredToast(activity, errorText);
					} else {
						if (totals[0] > 0) {
							// Check overwrite
							final ArrayList<FileHolder> finalFileHolderList = fileHolderList;
							final String finalTargetPath = targetPath;
							final long[] finalTotals = totals;
							final boolean finalSameRoot = sameRoot;
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
							alertDialog.setTitle(getString(R.string.check_overwrite));
							alertDialog.setMessage(totals[0] + " " + getString(R.string.file_conflict_count));

							// specify positive and negative listeners
							alertDialog.setCancelable(true);
							alertDialog.setPositiveButton(R.string.overwrite_str, new LocalBatchFlagListener(this, finalFileHolderList, finalTargetPath, finalTotals, finalSameRoot));
							alertDialog.setNegativeButton(R.string.cancel_str, new LocalNavigateRootListener(this));
							alertDialog.show();
						} else { // files are not duplicated or directory
							// Continue move process
							startMove(fileHolderList, targetPath, totals, sameRoot);
						}
					}
				} else {
					String str = String.format(getString(R.string.error_select_samefolder), getString(R.string.move_str));
					ToastUtils.showCenteredToast(activity, str);
				}
			} else {
				setSelectionMode(false);
				pendingName = null;

				headPath = headerText.getText().toString();
				FileHolder folder = new FileHolder(new File(headPath));
				setLoading(true);
				new ListTask(activity, folder, this).execute();
			}
		} else if (requestCode == 925) {    // SAF Folder Open
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				final int takeFlags =
						data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// Persists the granted access to the picked tree so it survives restarts. Only the
				// read and write flags actually present in the result are taken.
				activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);
			}
		}
	}

	/**
	 * Navigation override method
	 */
	@Override
	public void onBackPressed() {
		if (loading)
			return;

		// Clear selection mode
		if (selectionMode) {
			super.onBackPressed();
			return;
		}
		String curPath = headerText.getText().toString();

		// External Storage List
		int externalIndex = -1;
		for (int i = 0, size = rootEntries.size(); i < size; i++) {
			if (rootEntries.get(i).absolutePath.equals(curPath)) {
				externalIndex = i;
				break;
			}
		}
		// At a storage root, back returns to the root list with that root focused.
		if (externalIndex >= 0) {
			headerText.setText("/");
			backButton.setVisibility(View.GONE);
			noItemView.setVisibility(View.GONE);
			setFileList(rootEntries, externalIndex);
			return;
		}

		// Check root path
		if (isRootPath()) { // Show Alert
			// lastBackPressMillis holds the time of the last back press on the root list. A second press
			// within 2000 ms exits the process; a later one only shows the toast again.
			if (System.currentTimeMillis() - lastBackPressMillis > 2000L) {
				lastBackPressMillis = System.currentTimeMillis();
				ToastUtils.showCenteredToast(activity, getString(R.string.check_to_leave_toast));
			} else {
				System.exit(0);
			}
			return;
		}

		// Set header text
		File curFile = new File(curPath);
		File parentFile = curFile.getParentFile();
		if (parentFile != null) {
			// The folder being left becomes pendingName so it gets focus in the parent listing.
			pendingName = curFile.getName(); // Selection file
			FileHolder folder = new FileHolder(parentFile);
			setLoading(true);
			new ListTask(activity, folder, this).execute();
		}
	}

	@Override
	@SuppressLint("RestrictedApi")
	public boolean handleKeyUp(int keyCode, final KeyEvent event) {
		if (loading || selectionMode || isRootPath())
			return false;

		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// A right-key press that began while nothing had focus was stamped in handleKeyDown.
			// Its matching release is swallowed here and the stamp cleared, so that press never
			// opens an item menu.
			if (dpadRightDownTime == event.getDownTime()) {
				dpadRightDownTime = 0;
				return true;
			}
			final int pos = adapter.focusedPosition;
			if (pos >= 0) {
				showItemMenu(pos);
			}
		}
		return false;
	}

	@Override
	@SuppressLint("RestrictedApi")
	public boolean handleKeyDown(int keyCode, final KeyEvent event) {
		if (loading || selectionMode || isRootPath())
			return false;

		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			final int pos = adapter.focusedPosition;
			if (pos < 0) {
				// Records the down time of a right-key press that started with no focused item.
				// handleKeyUp uses it to recognise and swallow the release.
				dpadRightDownTime = event.getDownTime();
			}
		}
		return false;
	}

	@Override
	public void onCreateFolder() {
		// Folders cannot be created on the root list, while loading, or while selecting.
		if (loading || selectionMode || isRootPath())
			return;

		final String parentDir = headerText.getText().toString();

		TextInputView textInput = new TextInputView(activity);
		textInput.editText.setHint(R.string.new_folder);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(getString(R.string.menu_create) + " : ");
		alertDialog.setView(textInput.layout);
		alertDialog.setCancelable(true);
		alertDialog.setPositiveButton(getString(R.string.ok_str), new LocalCreateFolderListener(this, textInput, parentDir));
		alertDialog.setNegativeButton(getString(R.string.cancel_str), new LocalDismissListener(this));
		alertDialog.show();
	}

	/**
	 * Refresh override method
	 */
	@Override
	public void onRefresh() {
		if (loading)
			return;

		// Clear selection mode
		if (selectionMode) {
			super.onRefresh();
			swipeRefresh.setRefreshing(false);
			return;
		}

		String curPath = headerText.getText().toString();

		// The root list is built in memory, so refreshing it only stops the spinner.
		if (isRootPath()) { // Root path
			swipeRefresh.setRefreshing(false);
		} else {
			pendingName = null;
			FileHolder folder = new FileHolder(new File(curPath));
			setLoading(true);
			new ListTask(activity, folder, this).execute();
		}
	}

	/**
	 * onCreate override method
	 *
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Task complete override method
	 *
	 * @param taskId task id
	 * @param resultCode result code
	 * @param bundle bundle
	 */
	@Override
	public void onTaskResult(int taskId, int resultCode, Bundle bundle) {
		String str, parentPath;
		if (taskId == 903) { // File list complete
			setSelectionMode(false);

			parentPath = bundle.getString("filepath");
			ArrayList<FileHolder> fileHolderList = bundle.getParcelableArrayList("filelist");

			// Set header text
			headerText.setText(parentPath);
			// Only "/" hides the back button; it is the header used for the root list.
			if ((parentPath != null && parentPath.equals("/"))) {
				backButton.setVisibility(View.GONE);
			} else {
				backButton.setVisibility(View.VISIBLE);
			}

			// Data invalidate
			if (resultCode == 1 && fileHolderList != null && fileHolderList.size() > 0) {
				noItemView.setVisibility(View.GONE);
				Collections.sort(fileHolderList, sortComparator);

				int foc = 0;
				for (int i = 0, size = fileHolderList.size(); i < size; i++) {
					// pendingName, set by rename or back navigation, picks the item to focus. With
					// no match, focus goes to index 0. Sorting first keeps the index in step with
					// the shown order.
					if (fileHolderList.get(i).fileName.equals(pendingName)) {
						foc = i;
						break;
					}
				}

				// Set file list view
				setFileList(fileHolderList, foc);
			} else {
				fileItems.clear();
				adapter.updateItems(fileItems, 0);
				noItemView.setVisibility(View.VISIBLE);
			}
			setLoading(false);
		} else if (taskId == 904) { // Delete complete
			parentPath = bundle.getString("filepath");
			FileHolder folder = new FileHolder(new File(parentPath));
			setLoading(true);
			new ListTask(activity, folder, LocalFragment.this).execute();

			if (resultCode == -4) {
				// Remove directory remove root path permission
				StorageFileUtils.requestFolderAccess(LocalFragment.this.getActivity());
			} else if (resultCode == -1) {
				// Directory remove error
				str = getString(R.string.delete_error);
				ToastUtils.showCenteredToast(activity, str);
			}
		} else if (taskId == 907) { // File copy complete
			parentPath = bundle.getString("filepath");
			pendingName = null;

			// Clear file items
			FileHolder folder = new FileHolder(new File(parentPath));
			setLoading(true);
			new ListTask(activity, folder, LocalFragment.this).execute();

			if (resultCode == -4) {
				// Remove directory copy root path permission
				StorageFileUtils.requestFolderAccess(LocalFragment.this.getActivity());
			}
		} else if (taskId == 908) { // Directory move complete
			parentPath = bundle.getString("filepath");
			pendingName = null;

			// Clear file items
			FileHolder folder = new FileHolder(new File(parentPath));
			setLoading(true);
			new ListTask(activity, folder, LocalFragment.this).execute();

			if (resultCode == -4) {
				// Remove directory move root path permission
				StorageFileUtils.requestFolderAccess(LocalFragment.this.getActivity());
			}
		}
	}

	/**
	 * Apply sort settings
	 *
	 * @param sortSetting Sort setting
	 */
	@Override
	public void applySortSettings(SortSettingData sortSetting) {
		super.applySortSettings(sortSetting);
	}

	/**
	 * Helper method
	 *
	 * @param parentPath Parent path
	 * @param listDir List directory
	 * @return ArrayList
	 */
	public final ArrayList<String> listFilesRecursive(String parentPath, File listDir) {
		ArrayList<String> allFiles = new ArrayList<>();
		File[] listFiles = listDir.listFiles();
		// Returns null when the folder cannot be listed; callers skip it.
		if (listFiles == null)
			return null;

		for (final File file : listFiles) {
			if (file.isDirectory()) {
				// Paths are relative to parentPath. For "Photos" and a file a.jpg in its subfolder
				// sub, the entry is "Photos/sub/a.jpg". Folders themselves are not listed, so
				// empty folders add nothing.
				String path = parentPath + "/" + file.getName();
				ArrayList<String> dirFiles = listFilesRecursive(path, file);
				if (dirFiles != null)
					allFiles.addAll(dirFiles);
			} else {
				allFiles.add(parentPath + "/" + file.getName());
			}
		}
		return allFiles;
	}
}
