package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelableRecord implements Parcelable {
    public String label = "";
    public String note = "";

    public int rank;
    public ArrayList tags;
    public int size;

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor: label, rank, size, tags. note is not written,
     * so a record read back keeps note's field default.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeInt(rank);
        dest.writeInt(size);
        dest.writeList(tags);
    }

    protected ParcelableRecord(Parcel in) {
        label = in.readString();

        rank = in.readInt();
        size = in.readInt();
        // String's class loader is enough here because tags holds only String elements.
        tags = in.readArrayList(String.class.getClassLoader());
    }

    public ParcelableRecord(String label, int rank, int size, ArrayList<String> tags, String note) {
        this.label = label;
        this.rank = rank;
        this.tags = tags;
        this.size = size;
        this.note = note;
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
