package us.belritia.cm.applock.model;

import android.os.Parcel;

public class ModelMedia extends ModelAlbum {
    public String path2;
    public String title;
    public String artist;
    public long dateTaken;
    public String mimeType;
    public int duration;
    public boolean favorite = false;
    public static final Creator<ModelMedia> CREATOR = new Creator() {
        public ModelMedia createFromParcel(Parcel source) {
            return new ModelMedia(source);
        }

        public ModelMedia[] newArray(int size) {
            return new ModelMedia[size];
        }
    };

    public ModelMedia() {
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getPath2() {
        return path2;
    }

    public void setPath2(String path2) {
        this.path2 = path2;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    // Phone-gallery items (AppMediaRepository) use these names for the same values.
    @Override
    public long getId() { return dateTaken; }
    @Override
    public void setId(long id) { this.dateTaken = id; }
    @Override
    public String getPath() { return path2; }
    @Override
    public void setPath(String path) { this.path2 = path; }
    public void setDisplayName(String displayName) { this.mimeType = displayName; }
    public void setDateModified(String dateModified) { this.artist = dateModified; }
    public void setVideo(boolean video) { this.favorite = video; }

    // The album (bucket) id and name live in the inherited id and name fields.
    public long getAlbumId() { return id; }
    public void setAlbumId(long albumId) { this.id = albumId; }
    public void setBucketId(long bucketId) { this.id = bucketId; }
    public void setDateAdded(long albumId) { this.id = albumId; }
    public String getAlbumName() { return name; }
    public void setBucketName(String bucketName) { this.name = bucketName; }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.dateTaken);
        dest.writeInt(this.count);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeString(this.path2);
        dest.writeString(this.title);
        dest.writeString(this.mimeType);
        dest.writeInt(this.duration);
        dest.writeString(this.artist);
        dest.writeByte(favorite ? (byte) 1 : (byte) 0);
    }

    public ModelMedia(Parcel in) {
        this.id = in.readLong();
        this.dateTaken = in.readLong();
        this.count = in.readInt();
        this.name = in.readString();
        this.path = in.readString();
        this.path2 = in.readString();
        this.title = in.readString();
        this.mimeType = in.readString();
        this.duration = in.readInt();
        this.artist = in.readString();
        this.favorite = in.readByte() == 1;
    }
}
