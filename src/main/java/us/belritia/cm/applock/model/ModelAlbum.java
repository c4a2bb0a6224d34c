/*
 * Describes one media album and is passed between Android components as a Parcel. writeToParcel
 * writes id, name, path, mode and count in that order, and the Parcel constructor reads them back
 * in the same order. The media cover data and the selected flag are not written, so a copy made
 * through the Parcel starts with media null and selected false. ModelMedia extends this class and
 * reuses the id and name fields for its album.
 */
package us.belritia.cm.applock.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelAlbum implements Parcelable {
    public int count;
    public long id;
    public String name;
    public String path;
    private int mode;
    public ModelMediaOfAlbum media;

    /**
     * to temporary store the selected state.
     */
    public boolean selected = false;
    /**
     * Android uses this to rebuild albums from a Parcel, so it depends on the write order in
     * writeToParcel.
     */
    public static final Creator<ModelAlbum> CREATOR = new Creator() {
        public ModelAlbum createFromParcel(Parcel source) {
            return new ModelAlbum(source);
        }

        public ModelAlbum[] newArray(int size) {
            return new ModelAlbum[size];
        }
    };

    public ModelMediaOfAlbum getMedia() {
        return media;
    }

    public void setMedia(ModelMediaOfAlbum media) {
        this.media = media;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ModelAlbum() {
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeInt(this.mode);
        dest.writeInt(this.count);
    }

    /**
     * Reads must keep the exact order writeToParcel writes: long, string, string, int, int. Moving
     * a read on either side shifts every later field.
     */
    public ModelAlbum(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.path = in.readString();
        this.mode = in.readInt();
        this.count = in.readInt();
    }

}
