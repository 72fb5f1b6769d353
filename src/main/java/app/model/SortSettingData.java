/*
 * Carries two integer sort settings through copies and Parcels. The default constructor leaves
 * both at 0. Their meaning is set by whichever code reads sortBy and sortDir.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SortSettingData implements Parcelable
{

    public int sortBy;
    public int sortDir;

    public SortSettingData()
    {
    }

    public SortSettingData(SortSettingData data)
    {
        sortBy = data.sortBy;
        sortDir = data.sortDir;
    }

    /**
     * Reads sortBy then sortDir, the same order writeToParcel writes them.
     */
    public SortSettingData(Parcel in)
    {
        sortBy = in.readInt();
        sortDir = in.readInt();
    }

    @Override
    public String toString()
    {
        return "SortSettingData {" + "mSortby=" + Integer.toString(sortBy) + ", mSortDir="
            + Integer.toString(sortDir) + "}";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(sortBy);
        dest.writeInt(sortDir);
    }

    /**
     * Lets Parcel rebuild instances, for example when they are passed in an Intent or Bundle.
     */
    public static final Creator<SortSettingData> CREATOR = new Creator()
    {
        @Override
        public SortSettingData createFromParcel(Parcel in)
        {
            return new SortSettingData(in);
        }

        @Override
        public SortSettingData[] newArray(int size)
        {
            return new SortSettingData[size];
        }
    };
}
