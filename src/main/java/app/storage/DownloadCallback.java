/*
 * Handles the HTTP response of one download task. It picks a file name, streams the body into the
 * destination folder as a plain file or through a document-file URI, reports progress through
 * service.updateTask, and ends with a final status. The service's stopRequested flag ends the copy
 * loop after the current chunk. A body of unknown length is treated as an archive: it is saved
 * under a unique name, passed to ArchiveExtractor.extractZip, and deleted after a successful
 * extraction. Statuses sent are 3 while copying, 5 on success, -1 on failure or cancel, and -2
 * when folder access is needed.
 */
package app.storage;

import android.net.Uri;
import android.util.Log;

import app.model.TaskData;

import com.brisazo.dsfile.util.TransferService;

import androidx.documentfile.provider.DocumentFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadCallback implements Callback
{
	public final TransferService service;
	public final TaskData task;
	public final String url;
	public final String destDir;
	public final boolean useDocumentFile;
	
	public DownloadCallback(TransferService service, TaskData task, String url, String destPath, boolean useDocumentFile)
	{
		this.service = service;
		this.task = task;
		this.url = url;
		this.destDir = destPath;
		this.useDocumentFile = useDocumentFile;
	}
	
	@Override
	public void onResponse(Call call, Response response)
	{
		int code = response.code();
		// Any status outside 200–299, such as 404, fails the task before the body is read.
		if (code < 200 || code > 299) {
			service.updateTask(-1, task, 0, 0);
			return;
		}
		String fileName = "";
		String dispo = response.header("content-disposition");
		if (dispo != null) {
			String[] dlist = dispo.split("; ");
			for (String d : dlist) {
				if (d.contains("filename=")) {
					// Takes the text after "filename=" without double quotes, e.g.
					// filename="a%20b.txt" or filename=a%20b.txt becomes "a b.txt" after decoding.
					String cdname = d.substring(d.indexOf("filename=") + 9).replace("\"", "");
					// Decoding runs before baseName, so an encoded separator such as %2F is
					// stripped too, and the name stays a single path segment.
					fileName = baseName(Uri.decode(cdname));
					break;
				}
			}
		}
		if (fileName.equals("")) {
			// With no usable header name, the name comes from the first comma-separated part of
			// the url, with double quotes removed.
			String[] urlArr = url.split(",");
			fileName = StorageFileUtils.getFileName(urlArr[0].replace("\"", ""));
		}
		
		long total = 0;
		long read = 0;
		long chunk = 32 * 1024;
		
		BufferedSink out;
		Source in;
		
		try {
			ResponseBody body = response.body();
			if (body == null) {
				service.updateTask(-1, task, 0, 0);
				return;
			}
			
			boolean isZip = false;
			
			total = body.contentLength();
			// contentLength() is -1 when the size is unknown, for example when there is no
			// Content-Length header. Only that case marks the download as an archive, and total
			// stays negative in progress reports, which TaskReceiver shows as size-unknown text.
			if (total <  0) {
				isZip = true;
			}
			
			File outFile = new File(destDir, fileName);
			if (outFile.exists()) {
				// ファイルが存在する
				if (isZip || outFile.isDirectory()) {
					// ディレクトリの場合は連番を付ける
					fileName = StorageFileUtils.findUniqueFileName(destDir, fileName);
					outFile = new File(destDir, fileName);
				} else {
					// 同名ファイルは削除
					StorageFileUtils.deleteFile(service.getApplicationContext(), outFile);
				}
			}
			in = body.source();
			// The document-file path writes through the content resolver for destinations the
			// plain File API is not used for. The target File is still built first so that the
			// name clash check above applies to both paths.
			if (useDocumentFile) {
				DocumentFile file = StorageFileUtils.getDocumentFile(service.getApplicationContext(), outFile);
				// With no document file, the task asks for folder access (-2), as for the extractor's -4.
				if (file == null) {
					service.updateTask(-2, task, 0, 0);
					return;
				}
				out = Okio.buffer(Okio.sink(service.getContentResolver().openOutputStream(file.getUri())));
			} else {
				out = Okio.buffer(Okio.sink(new FileOutputStream(outFile, false)));
			}
			Buffer buf = new Buffer();
			long readChunk;
			// prv holds the last reported second and starts at 0, so the first chunk always
			// reports. After that there is at most one report per clock second: chunks at 1000200
			// ms and 1000900 ms both give cur 1000 and produce one report.
			long prv = 0;
			// The stop flag is checked only after a chunk is written, so a cancel takes effect
			// after at most one more 32 KiB read.
			do {
				readChunk = in.read(buf, chunk);
				if (readChunk == -1) {
					break;
				}
				read += readChunk;
				out.write(buf, readChunk);
				long cur = System.currentTimeMillis() / 1000;
				if (cur > prv) {
					prv = cur;
					service.updateTask(3, task, total, read);
				}
			} while(!service.stopRequested);
			
			// Both streams are closed before any final status, so the file is complete on disk
			// before extraction or deletion.
			out.close();
			in.close();
			
			// 終了
			if (service.stopRequested) {
				// キャンセル
				service.updateTask(-1, task, 0, 0);
				return;
			}
			if (isZip) {
				// 圧縮ファイル解凍
				int stat = ArchiveExtractor.extractZip(service.getApplicationContext(), task, outFile, service.resultReceiver);
				// Extractor result 1 means success, so the archive is removed. -4 is mapped to the
				// folder-access request -2, and any other value fails the task.
				if (stat == 1) {
					service.updateTask(5, task, 0, 0);
					StorageFileUtils.deleteFile(service.getApplicationContext(), outFile);
				} else if (stat == -4) {
					service.updateTask(-2, task, 0, 0);
				} else {
					service.updateTask(-1, task, 0, 0);
				}
			} else {
				service.updateTask(5, task, 0, 0);
			}
			
		} catch (IOException e) {
			Log.e(TransferService.TAG, "download write error: " + e.getLocalizedMessage());
			// An IOException from opening, reading or writing fails the task and keeps its message
			// in errMsg for the error toast.
			task.errMsg = e.getLocalizedMessage();
			service.updateTask(-1, task, 0, 0);
		}
	}
	
	@Override
	public void onFailure(Call call, IOException e)
	{
		// Transport failures such as a refused connection or a timeout fail the task with the
		// exception's message.
		Log.e(TransferService.TAG, "onFailure: " + e.getMessage());
		task.errMsg = e.getLocalizedMessage();
		service.updateTask(-1, task, 0, 0);
	}
	
	// パス区切りを除いたファイル名部分のみを返す
	private static String baseName(String name)
	{
		if (name == null) return "";
		// Takes the text after the last '/' or '\', so "a/b\c.txt" gives "c.txt". A result of "."
		// or ".." becomes "", which sends the caller to the URL fallback.
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(sep + 1);
		if (base.equals(".") || base.equals("..")) return "";
		return base;
	}
}
