package app.storage;

import android.util.Log;

import app.model.TaskData;

import com.brisazo.dsfile.R;
import com.brisazo.dsfile.util.TransferService;

import h.i0;
import h.k0;

import java.io.IOException;

public class UploadCallback implements h.g_2
{
	public final TransferService service;
	public final TaskData task;
	
	public UploadCallback(TransferService service, TaskData task)
	{
		this.service = service;
		this.task = task;
	}
	
	@Override
	public void d(h.f_2 call, i0 response) throws IOException
	{
		k0 body = response.h;
		String json;
		try (i.g_2 source = body.I()) {
			json = source.B(h.n0.c_2.r(source, body.p()));
		}
		
		TaskData taskData = task;
		int stat = -1;
		
		// Checked after the body is read, so a stop request reports -1 even if the server
		// succeeded.
		if (service.started) {
			service.updateTask(-1, task, 0, 0);
			return;
		}
		
		// An empty body sends no further status for this task.
		if (json.length() <= 0) {
			return;
		}
		c.d.c.q r = c.d.a.c.a_2.M(json).j();
		// "success" true means complete (5). Otherwise error.code picks a message, with three
		// codes having their own strings.
		if (r.p("success").d()) {
			stat = 5;
		} else {
			// ストレージから失敗
			String code = r.r("error").p("code").o();
			if (code.equals("1803")) {
				taskData.errMsg = service.getString(R.string.error_upload_1803);
			} else if (code.equals("1801")) {
				taskData.errMsg = service.getString(R.string.error_upload_1801);
			} else if (code.equals("1804")) {
				taskData.errMsg = service.getString(R.string.error_upload_1804);
			} else {
				taskData.errMsg = ApiClient.getErrorMessage(service.getBaseContext(), code);
			}
			Log.e(TransferService.TAG, "errcode: " + code + ", " + taskData.errMsg);
		}
		
		// stat is still -1 on the failure path.
		service.updateTask(stat, task, 0, 0);
	}
	
	@Override
	public void f(h.f_2 call, IOException e)
	{
		Log.e(TransferService.TAG, "onFailure: " + e.getMessage());
		task.errMsg = e.getLocalizedMessage();
		service.updateTask(-1, task, 0, 0);
	}
	
	
}
