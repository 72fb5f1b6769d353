/*
 * Finds an installed external video player by asking the package manager which activity of each
 * known package would view a video content URI. It keeps that activity's package and class name
 * for a caller to launch.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * An installed external video player that takes the position, duration, return_result, subs,
 * subs.name and secure_uri extras and answers with the result action
 * "com.mxtech.intent.result.VIEW" (read by MainActivity for request code 924).
 */
public class VideoPlayerInfo
{
	public String packageName;
	public String className;

	/**
	 * Returns the first player found, the paid package before the free one, or null when neither
	 * has an activity that views video.
	 */
	public static VideoPlayerInfo find(Context context)
	{
		// The order sets preference: when both are installed, the first package is returned.
		final String[] packageNames = { "com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ad" };
		PackageManager pm = context.getPackageManager();

		for (String name : packageNames)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The URI and type only serve to match the players' intent filters; nothing is read
			// from it.
			intent.setDataAndType(Uri.parse("content://com.brisazo.dsfile.provider/video"), "video/*");
			intent.setPackage(name);

			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
			// An empty result means that package is missing or can't view video, so the next one
			// is tried.
			if (list != null && list.size() > 0 && list.get(0).activityInfo != null)
			{
				VideoPlayerInfo info = new VideoPlayerInfo();
				info.packageName = list.get(0).activityInfo.packageName;
				info.className = list.get(0).activityInfo.name;
				return info;
			}
		}
		return null;
	}
}
