/*
 * Resolves a file name to a MIME type and a MIME type to an icon drawable. The two maps are filled
 * by MimeTypeParser, and getMimeType consults the platform MimeTypeMap before them. Icon indices
 * from either source select an entry in iconResIds.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.webkit.MimeTypeMap;

import app.storage.StorageFileUtils;

import com.brisazo.dsfile.R;

import java.util.HashMap;
import java.util.Map;

public class MimeTypeRegistry
{
	public static final String TAG = "MimeTypeRegistry";

	/**
	 * Position in this array is the icon index used by the parsed icon attributes and by the
	 * fallbacks in getIcon; an index past its end throws ArrayIndexOutOfBoundsException.
	 */
	public static final Integer[] iconResIds = {
			R.drawable.icon_default,
			R.drawable.icon_folder,
			R.drawable.icon_image,
			R.drawable.icon_audio,
			R.drawable.icon_video,
			R.drawable.icon_zip,
			R.drawable.icon_txt,
			R.drawable.icon_exe,
			R.drawable.icon_pdf,
			R.drawable.icon_local
	};

	public final Map<String, String> mimeTypesByExtension = new HashMap<>();
	public final Map<String, Integer> iconIndexByMimeType = new HashMap<>();

	public MimeTypeRegistry(Context context)
	{
		context = context.getApplicationContext();
	}

	@SuppressLint("UseCompatLoadingForDrawables")
	public Drawable getIcon(Context context, String mimeType)
	{
		Integer iconIndex;
		// A registered index wins; otherwise the prefix decides, so "video/mp4" with no entry gets
		// index 4 and "text/x-foo" gets 0.
		if ((iconIndex = iconIndexByMimeType.get(mimeType)) == null)
		{
			// no registered icon: pick one from the media type prefix
			if (mimeType.startsWith("image/"))
				iconIndex = 2;
			else if (mimeType.startsWith("audio/"))
				iconIndex = 3;
			else if (mimeType.startsWith("video/"))
				iconIndex = 4;
			else
				iconIndex = 0;
		}
		int resId = iconResIds[iconIndex];
		return context.getDrawable(resId);
	}

	public String getMimeType(String fileName)
	{
		// The platform table is asked first, with the extension as extracted; the registry is only
		// a fallback.
		String ext = StorageFileUtils.getFileExtension(fileName);

		if (ext.length() > 0)
		{
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (mimeType != null)
				return mimeType;
		}
		ext = ext.toLowerCase();
		String mimeType = mimeTypesByExtension.get(ext);
		if (mimeType == null)
			mimeType = "*/*";
		return mimeType;
	}
}
