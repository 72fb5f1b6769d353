/*
 * Builds a MimeTypeRegistry from an XML pull parser by walking its events until END_DOCUMENT. Each
 * type start tag adds two entries: extension to lowercased MIME type, and MIME type to icon index.
 * The constructor only asks the PackageManager for the named package's resources, and it throws
 * NameNotFoundException when that package is not installed.
 */
package app.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MimeTypeParser
{
	public MimeTypeRegistry registry;
	public XmlPullParser parser;

	public MimeTypeParser(Context context, String packageName) throws PackageManager.NameNotFoundException
	{
		PackageManager pm = context.getPackageManager();
		pm.getResourcesForApplication(packageName);
	}

	public MimeTypeRegistry parseMimeTypes(Context context, XmlResourceParser parser)
			throws IOException, XmlPullParserException
	{
		// Both public fields are replaced on every call, so each parse returns a fresh registry.
		this.parser = parser;
		this.registry = new MimeTypeRegistry(context);

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			// getName is null for non-tag events such as TEXT; it is only dereferenced inside the
			// tag cases.
			String name = parser.getName();
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					// The MimeTypes root element carries no data and is skipped.
					if (!name.equals("MimeTypes"))
					{
						if (name.equals("type"))
						{
							String extension = parser.getAttributeValue(null, "extension");
							String mimeType = parser.getAttributeValue(null, "mimetype");
							String icon = parser.getAttributeValue(null, "icon");
							int iconIndex;
							if (icon == null)
							{
								iconIndex = 0;
								registry.mimeTypesByExtension.put(extension, mimeType.toLowerCase());
							}
							else
							{
								// A non-numeric icon attribute throws NumberFormatException and
								// aborts the whole parse.
								iconIndex = Integer.parseInt(icon);
								registry.mimeTypesByExtension.put(extension, mimeType.toLowerCase());
							}
							// This map is keyed by the MIME type as written, while the extension
							// map stores it lowercased; "Image/PNG" is stored as "image/png" under
							// its extension but as "Image/PNG" here.
							registry.iconIndexByMimeType.put(mimeType, iconIndex);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (name.equals("MimeTypes"))
					{
					}
					break;
			}
			eventType = parser.next();
		}
		return registry;
	}
}
