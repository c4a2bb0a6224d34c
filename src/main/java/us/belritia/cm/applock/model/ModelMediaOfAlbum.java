/*
 * Cover preview data for one album: a title, album name, path and MIME type, plus four cover slots
 * that each hold a path, a media id and a video flag. Slots are filled through the setters. The
 * whole object is passed between components as a Parcel, and the reading constructor mirrors the
 * write order field for field.
 */
package us.belritia.cm.applock.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ModelMediaOfAlbum implements Parcelable {

    private long fourthId;
    private long thirdId;
    /**
     * Every string here starts as the text NONE, so on an object built with the no-argument
     * constructor an unset string reads as NONE rather than null.
     */
    private String title = "NONE";
    private long secondId;
    private long firstId;
    private String path = "NONE";
    /**
     * Only the fourth video flag is public; the other three flags are reached through setters.
     */
    public boolean fourthVideo = false;

    private String album = "NONE";
    private String thirdPath = "NONE";
    private String secondPath = "NONE";

    private String mimeType = "NONE";
    private String fourthPath = "NONE";
    private String firstPath = "NONE";

    private boolean thirdVideo = false;
    private boolean secondVideo = false;
    private boolean firstVideo = false;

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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    // Up to four cover items of an album: path, media id and whether it is a video.
    public String getFirstPath() { return firstPath; }
    public void setFirstPath(String path) { this.firstPath = path; }
    public long getFirstId() { return firstId; }
    public void setFirstId(long id) { this.firstId = id; }
    public boolean isFirstVideo() { return firstVideo; }
    public void setFirstVideo(boolean video) { this.firstVideo = video; }
    /**
     * The second to fourth slots expose setters for their id and video flag, but getters only for
     * their path.
     */
    public String getSecondPath() { return secondPath; }
    public void setSecondPath(String path) { this.secondPath = path; }
    public void setSecondId(long id) { this.secondId = id; }
    public void setSecondVideo(boolean video) { this.secondVideo = video; }
    public String getThirdPath() { return thirdPath; }
    public void setThirdPath(String path) { this.thirdPath = path; }
    public void setThirdId(long id) { this.thirdId = id; }
    public void setThirdVideo(boolean video) { this.thirdVideo = video; }
    public String getFourthPath() { return fourthPath; }
    public void setFourthPath(String path) { this.fourthPath = path; }
    public void setFourthId(long id) { this.fourthId = id; }
    public void setFourthVideo(boolean video) { this.fourthVideo = video; }

    /**
     * The NONE defaults apply only here; the Parcel constructor takes whatever strings were
     * written.
     */
    public ModelMediaOfAlbum(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: the four ids from fourth to first, then path, title, album and MIME type, then
        // the four paths from fourth to first, and finally the four video bytes in that same
        // reverse order.
        dest.writeLong(this.fourthId);
        dest.writeLong(this.thirdId);
        dest.writeLong(this.secondId);
        dest.writeLong(this.firstId);
        dest.writeString(this.path);
        dest.writeString(this.title);
        dest.writeString(this.album);
        dest.writeString(this.mimeType);
        dest.writeString(this.fourthPath);
        dest.writeString(this.thirdPath);
        dest.writeString(this.secondPath);
        dest.writeString(this.firstPath);
        dest.writeByte(fourthVideo ? (byte) 1 : (byte) 0);
        dest.writeByte(thirdVideo ? (byte) 1 : (byte) 0);
        dest.writeByte(secondVideo ? (byte) 1 : (byte) 0);
        dest.writeByte(firstVideo ? (byte) 1 : (byte) 0);
    }

    /**
     * Must read exactly what writeToParcel writes, in the same order. Each video flag is true only
     * when its byte is 1.
     */
    public ModelMediaOfAlbum(Parcel in) {
        this.fourthId = in.readLong();
        this.thirdId = in.readLong();
        this.secondId = in.readLong();
        this.firstId = in.readLong();
        this.path = in.readString();
        this.title = in.readString();
        this.album = in.readString();
        this.mimeType = in.readString();
        this.fourthPath = in.readString();
        this.thirdPath = in.readString();
        this.secondPath = in.readString();
        this.firstPath = in.readString();
        this.fourthVideo = in.readByte() == 1;
        this.thirdVideo = in.readByte() == 1;
        this.secondVideo = in.readByte() == 1;
        this.firstVideo = in.readByte() == 1;
    }

    /**
     * Android uses this to rebuild objects from a Parcel and to allocate typed arrays of them.
     */
    public static final Creator<ModelMediaOfAlbum> CREATOR = new Creator() {
        public ModelMediaOfAlbum createFromParcel(Parcel source) {
            return new ModelMediaOfAlbum(source);
        }

        public ModelMediaOfAlbum[] newArray(int size) {
            return new ModelMediaOfAlbum[size];
        }
    };
}
