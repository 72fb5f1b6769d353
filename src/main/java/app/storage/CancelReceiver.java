package app.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brisazo.dsfile.util.TransferService;

public class CancelReceiver extends BroadcastReceiver
{
	public final TransferService service;
	
	/**
	 * Any broadcast received here sets the service's stop flag, which the transfer loops treat
	 * as a stop request.
	 */
	public CancelReceiver(TransferService service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.e(TransferService.TAG, "BroadcastReceiver: " + intent.toString());
		
		service.stopRequested = true;
	}
}
