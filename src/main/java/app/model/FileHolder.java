/*
 * Describes one file or folder from a local File, a JSON object, a bare path or a Parcel, with
 * name, path, lowercase extension, size, modification time and a selection flag. compareTo sorts
 * folders before files and then sorts by name, ignoring case. extractExtension is shared by the
 * constructors so every source derives the extension the same way. Only the fields written in
 * writeToParcel survive parceling; the File reference does not.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.io.File;

public class FileHolder implements Parcelable, Comparable
{
    public File file = null; // 단말 경로의 경우만 사용
    public boolean directory; // 폴더/파일 정보
    public boolean checked; // 파일 선택 정보
    public String fileName;
    public String absolutePath;
    public String extension;
    public long fileSize;
    public long lastModified;

    @Override
    public int compareTo(Object obj)
    {
        FileHolder other = (FileHolder) obj;
        int result;
        // Folders sort first, so a folder "zeta" precedes a file "alpha"; ties fall to the name
        // comparison, which needs fileName non-null on both sides.
        if (directory && !other.directory)
        {
            result = -1;
        }
        else if (!directory && other.directory)
        {
            result = 1;
        }
        else
        {
            result = this.fileName.compareToIgnoreCase(other.fileName);
        }
        return result;
    }

    public FileHolder()
    {
        directory = false;
        checked = false;
        fileName = null;
        absolutePath = null;
        extension = null;
        fileSize = 0;
        lastModified = 0;
    }

    /**
     * Only the path and extension are set; fileName stays null and the other fields keep Java
     * defaults.
     */
    public FileHolder(String path)
    {
        absolutePath = path;
        extension = extractExtension(path);
    }

    public FileHolder(File file)
    {
        this.file = file;
        directory = file.isDirectory();
        checked = false;
        fileName = this.file.getName();
        absolutePath = this.file.getAbsolutePath();
        extension = extractExtension(fileName);
        fileSize = file.length();
        lastModified = file.lastModified();
    }

    /**
     * Reads the keys isdir, name and path, plus an optional additional object with size and
     * time.mtime; without it, size and time stay 0.
     */
    public FileHolder(JsonObject json)
    {
        directory = json.get("isdir").getAsBoolean();
        checked = false;
        fileName = json.get("name").getAsString();
        absolutePath = json.get("path").getAsString();
        extension = extractExtension(fileName);
        JsonObject additional = json.getAsJsonObject("additional");
        if ((additional != null) && !additional.isJsonNull())
        {
            fileSize = additional.get("size").getAsLong();
            // mtime is in seconds and is scaled to milliseconds to match File.lastModified; 1500
            // becomes 1500000.
            lastModified = additional.getAsJsonObject("time").get("mtime").getAsLong() * 1000;
        }
    }

    /**
     * file is not parceled, so it is null after unparceling.
     */
    public FileHolder(Parcel in)
    {
        directory = in.readByte() != 0;
        checked = in.readByte() != 0;
        fileName = in.readString();
        absolutePath = in.readString();
        extension = in.readString();
        fileSize = in.readLong();
        lastModified = in.readLong();
    }

    public final String extractExtension(String filePath)
    {
        String extension;

        // Anything from the first "?" onward is dropped first, so "pic.JPG?x=1" yields "jpg".
        int index = filePath.indexOf("?");
        if (index > 0)
        {
            filePath = filePath.substring(0, index);
        }

        index = filePath.lastIndexOf(".");
        // A dot at index 0 or at the end gives no extension: ".bashrc" and "name." both yield "".
        if ((index > 0) && (index < (filePath.length() - 1)))
        {
            extension = filePath.substring(index + 1).toLowerCase();
        }
        else
        {
            extension = "";
        }

        return extension;
    }

    public String getNameWithoutExtension()
    {
        String result;
        int index = fileName.lastIndexOf('.');
        // Uses the same dot rule as extractExtension, so "archive.tar.gz" gives "archive.tar" and
        // ".bashrc" is returned whole.
        if ((index > 0) && (index < (fileName.length() - 1)))
        {
            result = fileName.substring(0, index);
        }
        else
        {
            result = fileName;
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "FileHolder {" + "mDirectory=" + Boolean.toString(directory) + "mChecked=" + Boolean.toString(checked) +
            ", mFileName=" + fileName + ", mAbsolutePath=" + absolutePath + ", mExt=" + extension +
            ", mFileSize=" + Long.toString(fileSize) + ", mLastModified=" + Long.toString(lastModified) + '}';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order here must match the Parcel constructor field for field.
        dest.writeByte((byte) (directory ? 1 : 0));
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeString(fileName);
        dest.writeString(absolutePath);
        dest.writeString(extension);
        dest.writeLong(fileSize);
        dest.writeLong(lastModified);
    }

    public static final Creator<FileHolder> CREATOR = new Creator()
    {
        @Override
        public FileHolder createFromParcel(Parcel in)
        {
            return new FileHolder(in);
        }

        @Override
        public FileHolder[] newArray(int size)
        {
            return new FileHolder[size];
        }
    };

}
