/*
 * Describes one queued transfer: source, destination, overwrite flag, status, byte counters and an
 * error message, all carried across Parcels. New tasks get their id from the clock plus a random
 * offset, and compareTo orders tasks by that id. The default constructor fills every string with
 * "" rather than null.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;

public class TaskData implements Parcelable, Comparable
{

    public long id; // Use time stamp
    public int mode;
    public String srcFile;
    public String dstPath;
    public boolean overwrite;
    public int status;
    public long transferred;
    public long total;
    public String errMsg;

    public TaskData()
    {
        // nextInt ranges over the full int range, so the offset can shift the id by up to about
        // 2.1 billion ms (nearly 25 days) either way; ids are therefore not ordered by creation
        // time.
        id = System.currentTimeMillis() + new Random().nextInt();
        mode = 0;
        srcFile = "";
        dstPath = "";
        overwrite = false;
        status = 0;
        transferred = 0;
        total = 0;
        errMsg = "";
    }

    public TaskData(Parcel in)
    {
        id = in.readLong();
        mode = in.readInt();
        srcFile = in.readString();
        dstPath = in.readString();
        overwrite = in.readByte() != 0;
        status = in.readInt();
        transferred = in.readLong();
        total = in.readLong();
        errMsg = in.readString();
    }

    @Override
    public int compareTo(Object obj)
    {
        int result;
        TaskData other = (TaskData) obj;
        // Compares explicitly instead of subtracting, so ids far apart cannot overflow into a
        // wrong sign.
        if (id < other.id)
        {
            result = -1;
        }
        else if (id > other.id)
        {
            result = 1;
        }
        else
        {
            result = 0;
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "TaskData {" + "mId=" + id + ", mMode=" + mode + ", mSrcFile=" + srcFile + ", mDstPath=" + dstPath
            + ", mOverwrite=" + Boolean.toString(overwrite) + ", mStatus=" + status + ", mTransfer=" + transferred
            + ", mTotal=" + total + ", mErrMsg=" + errMsg + "}";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Nine fields are written in a fixed order that the Parcel constructor reads back
        // identically; adding a field means changing both places.
        dest.writeLong(id);
        dest.writeInt(mode);
        dest.writeString(srcFile);
        dest.writeString(dstPath);
        dest.writeByte((byte) (overwrite ? 1 : 0));
        dest.writeInt(status);
        dest.writeLong(transferred);
        dest.writeLong(total);
        dest.writeString(errMsg);
    }

    public static final Creator<TaskData> CREATOR = new Creator()
    {
        @Override
        public TaskData createFromParcel(Parcel in)
        {
            return new TaskData(in);
        }

        @Override
        public TaskData[] newArray(int size)
        {
            return new TaskData[size];
        }
    };
}
