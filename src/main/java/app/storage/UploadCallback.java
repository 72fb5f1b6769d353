/*
 * Turns the server's JSON reply to an upload into the task's final status: 5 when the success
 * field is true, otherwise -1 with a message chosen from the error code. A stop request, an empty
 * body or a transport failure also ends the task with -1.
 */
package app.storage;

import android.util.Log;

import app.model.TaskData;

import com.brisazo.dsfile.R;
import com.brisazo.dsfile.util.TransferService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public class UploadCallback implements Callback
{
	public final TransferService service;
	public final TaskData task;
	
	public UploadCallback(TransferService service, TaskData task)
	{
		this.service = service;
		this.task = task;
	}
	
	@Override
	public void onResponse(Call call, Response response) throws IOException
	{
		// The whole body is read before the stop check, so the response is consumed even for a
		// cancelled task.
		String json = response.body().string();
		
		TaskData taskData = task;
		int stat = -1;
		
		if (service.stopRequested) {
			// A cancelled upload is reported as -1 even if the server accepted the file.
			service.updateTask(-1, task, 0, 0);
			return;
		}
		
		// An empty body fails the task.
		if (json.length() <= 0) {
			service.updateTask(stat, task, 0, 0);
			return;
		}
		JsonObject r = JsonParser.parseString(json).getAsJsonObject();
		if (r.get("success").getAsBoolean()) {
			stat = 5;
		} else {
			// ストレージから失敗
			String code = r.getAsJsonObject("error").get("code").getAsString();
			// Three codes have their own string resources. Any other code is resolved through
			// ApiClient.getErrorMessage.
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
		
		// stat is 5 only after a true success field, and it stays -1 for every failure branch
		// above.
		service.updateTask(stat, task, 0, 0);
	}
	
	@Override
	public void onFailure(Call call, IOException e)
	{
		Log.e(TransferService.TAG, "onFailure: " + e.getMessage());
		// Network-level failures fail the task with the exception's message.
		task.errMsg = e.getLocalizedMessage();
		service.updateTask(-1, task, 0, 0);
	}
	
	
}
