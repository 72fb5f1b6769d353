package app.storage;

import app.model.TaskData;

import com.brisazo.dsfile.util.TransferService;

import h.c0;
import h.h0;

import i.z;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Streams the file in 32 KiB chunks, reports status 3 progress, and stops early when
 * service.started is set.
 */
public class FileRequestBody extends h0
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
	public c0 b()
	{
		c0 type = null;
		try {
			type = c0.a_2.a("application/octet-stream");
		} catch (IllegalArgumentException e) {
			// 解析できない場合はnull
		}
		// Returns null if the type cannot be parsed.
		return type;
	}
	
	@Override
	public long a()
	{
		return file.length();
	}
	
	@Override
	public void c(i.f_2 sink)
	{
		try {
			i.n source = new i.n(new FileInputStream(file), new z());
			i.e_2 buf = new i.e_2();
			long chunk = 32 * 1024;
			long read = 0;
			long total = file.length();
			long prv = 0;
			do {
				long readChunk = source.k(buf, chunk);
				if (readChunk == -1) {
					break;
				}
				read += readChunk;
				sink.f(buf, readChunk);
				sink.flush();
				
				long cur = System.currentTimeMillis() / 1000;
				// Whole-second comparison limits updates to one per second. prv starts at 0, so
				// the first chunk always reports.
				if (cur > prv) {
					prv = cur;
					service.updateTask(3, task, total, read);
				}
				
			} while (read < total && !service.started);
			
			source.b.close();
			// 終了
			if (service.started) {
				service.updateTask(-1, task, 0, 0);
			}
		} catch (IOException e) {
			task.errMsg = e.getLocalizedMessage();
			service.updateTask(-1, task, 0, 0);
		}
		
	}
}
