/*
 * Unpacks a zip archive into the folder that holds it. Each entry is streamed to a plain file or,
 * when that folder is not directly writable, through a DocumentFile output stream from the content
 * resolver. extractZip walks the entries in order and skips unreadable entries, entries that would
 * escape the folder and files already present. It reports progress through reportProgress, which
 * updates the shared TaskData and sends it to the ResultReceiver. The result is 1 on success, -1
 * on any IOException, -4 when no DocumentFile can be found, or a negative code from directory
 * creation other than -5.
 */
package app.storage;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import app.model.TaskData;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;

public class ArchiveExtractor {

    public static final String TAG = "ArchiveExtractor";

    /**
     * Extracts a zip file into the folder that contains it.
     *
     * @return 1 on success, a negative error code otherwise
     */
    public static int extractZip(Context context, TaskData task, File source, ResultReceiver resultReceiver) {
        String destDir = source.getParent();
        int BUFFER = 32 * 1024;
        long sourceSize = source.length();
        try {
            // A first report with 0 transferred goes out before the archive is opened.
            reportProgress(task, sourceSize, 0L, resultReceiver);

            OutputStream dest = null;

            // Decided once for the whole run: true sends every file through a DocumentFile and the
            // content resolver instead of FileOutputStream.
            boolean sdcard = StorageFileUtils.isNotWritable(new File(destDir));

            String destRoot = new File(destDir).getCanonicalPath();
            // The trailing separator stops a sibling such as /data/dl2 from passing the prefix
            // check against root /data/dl.
            if (!destRoot.endsWith(File.separator)) {
                destRoot += File.separator;
            }

            // Entry names are decoded as UTF-8, and Unicode extra fields are used when present.
            ZipFile zipFile = new ZipFile(source, "UTF-8", true, false);
            Enumeration e = zipFile.getEntries();
            while (e.hasMoreElements()) {
                ZipArchiveEntry entry = (ZipArchiveEntry) e.nextElement();

                // only entries that pass the data check are extracted
                boolean canRead = zipFile.canReadEntryData(entry);
                if (!canRead) {
                    continue;
                }
                String destPath = destDir + "/" + entry.getName();
                // skip entries that would end up outside the target folder
                if (!new File(destPath).getCanonicalPath().startsWith(destRoot)) {
                    continue;
                }
                // Progress for an entry starts at the offset where its data begins in the archive.
                // It then grows by the bytes written, measured against the archive's own length as
                // the total.
                long destSize = entry.getDataOffset();
                reportProgress(task, sourceSize, destSize, resultReceiver);
                if (entry.isDirectory()) {
                    // A negative code from directory creation, other than -5 (already there), ends
                    // the whole extraction and is returned unchanged.
                    int result = StorageFileUtils.createDirectory(context, new File(destPath));
                    if (result < 0 && result != -5) {
                        zipFile.close();
                        return result;
                    }
                    continue;
                }
                else {
                    File destFile = new File(destPath);
                    // An existing file is left alone unless the task allows overwriting.
                    if (destFile.exists() && !task.overwrite) {
                        continue;
                    }
                    // Write the file to disk.
                    if (sdcard) {
                        DocumentFile df = StorageFileUtils.getDocumentFile(context, destFile);
                        if (df == null) {
                            zipFile.close();
                            // -4 means no DocumentFile could be found for the destination file.
                            return -4;
                        }
                        dest = context.getContentResolver().openOutputStream(df.getUri());
                    }
                    else {
                        dest = new BufferedOutputStream(new FileOutputStream(destFile), 8192);
                    }
                    InputStream is = zipFile.getInputStream(entry);
                    int count;
                    byte[] buffer = new byte[BUFFER];
                    // Reset for each entry, so the first chunk of every file is reported at once.
                    long lastReportSecond = 0;
                    while ((count = is.read(buffer)) != -1) {
                        destSize += count;
                        dest.write(buffer, 0, count);
                        // Flushing after each chunk writes the bytes out before the next read.
                        dest.flush();
                        // Progress is sent at most once per wall-clock second. lastReportSecond 0 makes
                        // the first chunk report at once.
                        long nowTime = System.currentTimeMillis() / 1000;
                        if (nowTime > lastReportSecond) {
                            reportProgress(task, sourceSize, destSize, resultReceiver);
                            lastReportSecond = nowTime;
                        }
                    }
                    //Close source and destination streams.
                    is.close();
                    dest.close();
                }
            }
            zipFile.close();
            // The final report sets transferred equal to total, so the receiver ends at 100%
            // whatever offsets were reported before.
            reportProgress(task, sourceSize, sourceSize, resultReceiver);
            return 1;
        } catch (IOException ioe) {
            // Any I/O failure, including one partway through an entry, ends the run with -1, and
            // entries already written stay on disk.
            Log.e(TAG, "error: " + ioe.getMessage());
            ioe.printStackTrace();
            return -1;
        }
    }

    /**
     * Changes the given TaskData in place, setting status 4 and copying both sizes, then sends it
     * under key "task" with result code 1, so each send carries the latest values.
     */
    public static void reportProgress(TaskData task, long sourceSize, long destSize, ResultReceiver resultReceiver) {
        task.status = 4;
        task.total = sourceSize;
        task.transferred = destSize;
        Bundle bundle = new Bundle();
        bundle.putParcelable("task", task);
        resultReceiver.send(1, bundle);
    }

}
