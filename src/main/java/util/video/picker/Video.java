/*
 * Parcelable model of one video in the picker: the source path, an optional edited path, a
 * selection flag and an index. The chained setters return this, except setEditedPath. The parcel
 * constructor and writeToParcel must keep the same field order.
 */
package util.video.picker;

import android.os.Parcel;
import android.os.Parcelable;

public 	class Video implements Parcelable {
    private String path;
    private boolean selected = false;
    /**
     * -1 means no index has been set.
     */
    private int index = -1;

    public Video() {
    }

    /**
     * Reads path, editedPath, the selected byte and index in the order writeToParcel writes them;
     * changing one order without the other mixes up the fields.
     */
    protected Video(Parcel in) {
        this.path = in.readString();
        this.editedPath = in.readString();
        this.selected = in.readByte() != 0;
        this.index = in.readInt();
    }

    public String getPath() {
        return path;
    }

    public Video setPath(String path) {
        this.path = path;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public Video setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public Video setIndex(int index) {
        this.index = index;

        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to rebuild Video objects and arrays from a Parcel.
     */
    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    private String editedPath ;
    public String getEditedPath() {
        return editedPath;
    }

    public void setEditedPath(String editedPath) {
        this.editedPath = editedPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        // A null edited path is written as an empty string, so after a round trip it reads back as
        // empty, not null. Callers test it with TextUtils.isEmpty, which handles both.
        dest.writeString(editedPath == null ? "" : editedPath);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(index);
    }
}
