package us.belritia.cm.applock.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelMediaOfAlbum implements Parcelable {

    private long dateAdded;
    private long dateModified;
    private String title = "NONE";
    private long size;
    private long duration;
    private String path = "NONE";
    public boolean selected = false;

    private String album = "NONE";
    private String artist = "NONE";
    private String genre = "NONE";

    private String mimeType = "NONE";
    private String displayName = "NONE";
    private String description = "NONE";

    //FAVORITE / PIN / HIDE
    private boolean starred = false;
    private boolean hidden = false;
    private boolean pinned = false;

    public void setStarred(boolean favorite) {
        this.starred = favorite;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }


    public String getPath() {
        return path;
    }


    public void setPath(String path) {
        this.path = path;
    }


    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }


    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }


    // Cover slots: AppMediaRepository's names for the fields AppDatabase fills (path/id/video).
    public String getFirstPath() { return description; }
    public void setFirstPath(String path) { this.description = path; }
    public void setFirstId(long id) { this.duration = id; }
    public void setFirstVideo(boolean video) { this.pinned = video; }
    public String getSecondPath() { return genre; }
    public void setSecondPath(String path) { this.genre = path; }
    public void setSecondId(long id) { this.size = id; }
    public void setSecondVideo(boolean video) { this.hidden = video; }
    public String getThirdPath() { return artist; }
    public void setThirdPath(String path) { this.artist = path; }
    public void setThirdId(long id) { this.dateModified = id; }
    public void setThirdVideo(boolean video) { this.starred = video; }
    public String getFourthPath() { return displayName; }
    public void setFourthPath(String path) { this.displayName = path; }
    public void setFourthId(long id) { this.dateAdded = id; }
    public void setFourthVideo(boolean video) { this.selected = video; }

    public ModelMediaOfAlbum(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.dateAdded);
        dest.writeLong(this.dateModified);
        dest.writeLong(this.size);
        dest.writeLong(this.duration);
        dest.writeString(this.path);
        dest.writeString(this.title);
        dest.writeString(this.album);
        dest.writeString(this.mimeType);
        dest.writeString(this.displayName);
        dest.writeString(this.artist);
        dest.writeString(this.genre);
        dest.writeString(this.description);
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
        dest.writeByte(starred ? (byte) 1 : (byte) 0);
        dest.writeByte(hidden ? (byte) 1 : (byte) 0);
        dest.writeByte(pinned ? (byte) 1 : (byte) 0);
    }

    public ModelMediaOfAlbum(Parcel in) {
        this.dateAdded = in.readLong();
        this.dateModified = in.readLong();
        this.size = in.readLong();
        this.duration = in.readLong();
        this.path = in.readString();
        this.title = in.readString();
        this.album = in.readString();
        this.mimeType = in.readString();
        this.displayName = in.readString();
        this.artist = in.readString();
        this.genre = in.readString();
        this.description = in.readString();
        this.selected = in.readByte() == 1;
        this.starred = in.readByte() == 1;
        this.hidden = in.readByte() == 1;
        this.pinned = in.readByte() == 1;
    }


    public static final Creator<ModelMediaOfAlbum> CREATOR = new Creator() {
        public ModelMediaOfAlbum createFromParcel(Parcel source) {
            return new ModelMediaOfAlbum(source);
        }

        public ModelMediaOfAlbum[] newArray(int size) {
            return new ModelMediaOfAlbum[size];
        }
    };
}
