/*
 * Supplies an upload request body that OkHttp fills by calling writeTo, reading the local file and
 * reporting progress to the shared TransferService. The declared length is the file's length at
 * call time, and writeTo stops once that many bytes are sent.
 */
package app.storage;

import app.model.TaskData;

import com.brisazo.dsfile.util.TransferService;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Streams the file in 32 KiB chunks, reports status 3 progress, and stops early when
 * service.stopRequested is set.
 */
public class FileRequestBody extends RequestBody
{
	public final TransferService service;
	public final File file;
	public final TaskData task;
	
	public FileRequestBody(TransferService service, File file, TaskData task)
	{
		this.service = service;
		this.file = file;
		this.task = task;
	}
	
	@Override
	public MediaType contentType()
	{
		return MediaType.parse("application/octet-stream");
	}
	
	@Override
	public long contentLength()
	{
		return file.length();
	}
	
	@Override
	public void writeTo(BufferedSink sink)
	{
		try {
			Source source = Okio.source(file);
			Buffer buf = new Buffer();
			long chunk = 32 * 1024;
			long read = 0;
			long total = file.length();
			long prv = 0;
			// The loop ends on end of file, once read reaches total, or after the chunk during
			// which a stop was requested.
			do {
				long readChunk = source.read(buf, chunk);
				if (readChunk == -1) {
					break;
				}
				read += readChunk;
				sink.write(buf, readChunk);
				// Flushing each chunk makes the reported byte count reflect data handed on, not
				// data still sitting in the sink's buffer.
				sink.flush();
				
				long cur = System.currentTimeMillis() / 1000;
				if (cur > prv) {
					// As in the download loop, reports happen at most once per clock second, and
					// the first chunk always reports.
					prv = cur;
					service.updateTask(3, task, total, read);
				}
				
			} while (read < total && !service.stopRequested);
			
			source.close();
			// 終了
			if (service.stopRequested) {
				// A cancel is reported as -1 here. writeTo then returns normally, with fewer bytes
				// written than contentLength declared.
				service.updateTask(-1, task, 0, 0);
			}
		} catch (IOException e) {
			// Errors are reported as status -1 with their message rather than thrown.
			task.errMsg = e.getLocalizedMessage();
			service.updateTask(-1, task, 0, 0);
		}
		
	}
}
