package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelableRecord implements Parcelable {
    public String host = "";
    public String certificate = "";

    public int port;
    public ArrayList<String> snis;
    public int protocol;

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor: host, port, protocol, snis. certificate is not
     * written, so a record read back keeps certificate's field default.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeInt(protocol);
        dest.writeList(snis);
    }

    protected ParcelableRecord(Parcel in) {
        host = in.readString();

        port = in.readInt();
        protocol = in.readInt();
        // String's class loader is enough here because snis holds only String elements.
        snis = in.readArrayList(String.class.getClassLoader());
    }

    public ParcelableRecord(String host, int port, int protocol, ArrayList<String> snis, String certificate) {
        this.host = host;
        this.port = port;
        this.snis = snis;
        this.protocol = protocol;
        this.certificate = certificate;
    }

    public static final Creator<ParcelableRecord> CREATOR = new Creator<ParcelableRecord>() {
        @Override
        public ParcelableRecord createFromParcel(Parcel in) {
            return new ParcelableRecord(in);
        }

        @Override
        public ParcelableRecord[] newArray(int size) {
            return new ParcelableRecord[size];
        }
    };
}
