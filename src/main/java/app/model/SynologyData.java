/*
 * Bundles an AccountData with session values (address, otpCode, sid, cookie) so they can be copied
 * and parceled together. The nested account is written as its own Parcelable inside this one. The
 * default constructor creates an empty account but leaves the strings null.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SynologyData implements Parcelable
{

    public AccountData accountData;
    public String address;
    public String otpCode;
    public String sid;
    public String cookie;

    public SynologyData()
    {
        accountData = new AccountData();
    }

    public SynologyData(SynologyData data)
    {
        // The account is duplicated field by field, so editing the copy's account leaves the
        // source untouched; a null accountData throws NullPointerException here.
        accountData = new AccountData(data.accountData);
        address = data.address;
        otpCode = data.otpCode;
        sid = data.sid;
        cookie = data.cookie;
    }

    public SynologyData(Parcel in)
    {
        // The class loader is passed so the nested Parcelable named in the parcel can be found;
        // this pairs with writeParcelable in writeToParcel.
        accountData = in.readParcelable(AccountData.class.getClassLoader());
        address = in.readString();
        otpCode = in.readString();
        sid = in.readString();
        cookie = in.readString();
    }

    @Override
    public String toString()
    {
        // Calls accountData.toString, so it throws if accountData is null.
        return "SynologyData {"
            + accountData.toString() + "mAddress=" + address + ", mOTPCode=" + otpCode + ", mSid=" + sid
            + ", mCookie=" + cookie + "'}";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Must stay first to match the read order in the Parcel constructor.
        dest.writeParcelable(accountData, flags);
        dest.writeString(address);
        dest.writeString(otpCode);
        dest.writeString(sid);
        dest.writeString(cookie);
    }

    public static final Creator<SynologyData> CREATOR = new Creator()
    {
        @Override
        public SynologyData createFromParcel(Parcel in)
        {
            return new SynologyData(in);
        }

        @Override
        public SynologyData[] newArray(int size)
        {
            return new SynologyData[size];
        }
    };
}
