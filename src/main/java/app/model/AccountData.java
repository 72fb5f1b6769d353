/*
 * Holds one server login: address, account name, password and an HTTPS flag. The copy constructor
 * copies each field, and the Parcel constructor reads the fields back in the exact order
 * writeToParcel writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountData implements Parcelable
{

    public String address;
    public String account;
    public String password;
    public boolean https;

    public AccountData()
    {
        address = "";
        account = "";
        password = "";
        https = false;
    }

    public AccountData(AccountData data)
    {
        address = data.address;
        account = data.account;
        password = data.password;
        https = data.https;
    }

    /**
     * Reads must mirror writeToParcel: three strings, then one byte.
     */
    public AccountData(Parcel in)
    {
        address = in.readString();
        account = in.readString();
        password = in.readString();
        // The boolean travels as a byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        https = in.readByte() != 0;
    }

    @Override
    public String toString()
    {
        return "DSAccountData {" + "mAddress=" + address + ", mAccount=" + account + ", mPassword=" + password
            + ", mHttps=" + Boolean.toString(https) + "}";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(address);
        dest.writeString(account);
        dest.writeString(password);
        dest.writeByte((byte) (https ? 1 : 0));
    }

    /**
     * Required by Parcelable so Parcel.readParcelable can rebuild instances through the Parcel
     * constructor.
     */
    public static final Creator<AccountData> CREATOR = new Creator()
    {
        @Override
        public AccountData createFromParcel(Parcel in)
        {
            return new AccountData(in);
        }

        @Override
        public AccountData[] newArray(int size)
        {
            return new AccountData[size];
        }
    };
}
