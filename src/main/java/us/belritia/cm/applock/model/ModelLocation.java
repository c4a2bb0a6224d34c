/*
 * Location entry with a radius, coordinates, label, name and two on/off flags, passed between
 * components as a Parcel. Both flags default to false and travel as one byte each, 1 or 0.
 */
package us.belritia.cm.applock.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelLocation implements Parcelable {
    private int radius;
    private double latitude;
    private double longitude;
    private String label;
    private String name;
    private boolean enabled = false;
    private boolean wifiEnabled = false;

    public ModelLocation() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.radius);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.label);
        dest.writeString(this.name);
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(wifiEnabled ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in the exact order of writeToParcel: an int, two doubles, two strings, then two bytes.
     * Any nonzero byte counts as true.
     */
    public ModelLocation(Parcel in) {
        this.radius = in.readInt();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.label = in.readString();
        this.name = in.readString();
        this.enabled = in.readByte() != 0;
        this.wifiEnabled = in.readByte() != 0;
    }

    public static final Creator<ModelLocation> CREATOR = new Creator() {
        public ModelLocation createFromParcel(Parcel source) {
            return new ModelLocation(source);
        }

        public ModelLocation[] newArray(int size) {
            return new ModelLocation[size];
        }
    };

}
