/*
 * A single photo or video that extends ModelAlbum, so the inherited id and name fields hold the
 * album (bucket) id and name, while mediaId and originalPath hold the item itself. The getId,
 * setId, getPath and setPath overrides redirect to mediaId and originalPath, so code that treats
 * the object as a ModelAlbum gets the item's id and path. It is passed through a Parcel with its
 * own field order, which is separate from ModelAlbum's.
 */
package us.belritia.cm.applock.model;

import android.os.Parcel;

public class ModelMedia extends ModelAlbum {
    public String originalPath;
    public String hiddenPath;
    public String date;
    public long mediaId;
    public String displayName;
    /** 1 for a photo, 2 for a video. */
    public int type;
    /**
     * Kept separately from type; nothing in this class keeps the two in step.
     */
    public boolean video = false;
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

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getHiddenPath() {
        return hiddenPath;
    }

    public void setHiddenPath(String hiddenPath) {
        this.hiddenPath = hiddenPath;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    // Phone-gallery items (AppMediaRepository) use these names for the same values.
    @Override
    public long getId() { return mediaId; }
    @Override
    public void setId(long id) { this.mediaId = id; }
    @Override
    public String getPath() { return originalPath; }
    @Override
    public void setPath(String path) { this.originalPath = path; }

    // The album (bucket) id and name live in the inherited id and name fields.
    public long getAlbumId() { return id; }
    public void setAlbumId(long albumId) { this.id = albumId; }
    public String getAlbumName() { return name; }
    public void setAlbumName(String albumName) { this.name = albumName; }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the raw inherited id and path fields, not getId() or getPath(), so the album id
        // and the path field keep their own values across the Parcel.
        dest.writeLong(this.id);
        dest.writeLong(this.mediaId);
        dest.writeInt(this.count);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeString(this.originalPath);
        dest.writeString(this.hiddenPath);
        dest.writeString(this.displayName);
        dest.writeInt(this.type);
        dest.writeString(this.date);
        dest.writeByte(video ? (byte) 1 : (byte) 0);
    }

    /**
     * Mirrors writeToParcel: long, long, int, five strings, int, string, byte. The video flag is
     * true only when its byte equals 1.
     */
    public ModelMedia(Parcel in) {
        this.id = in.readLong();
        this.mediaId = in.readLong();
        this.count = in.readInt();
        this.name = in.readString();
        this.path = in.readString();
        this.originalPath = in.readString();
        this.hiddenPath = in.readString();
        this.displayName = in.readString();
        this.type = in.readInt();
        this.date = in.readString();
        this.video = in.readByte() == 1;
    }
}
