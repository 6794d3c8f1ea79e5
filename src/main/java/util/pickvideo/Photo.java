/*
 * Holds one picked image: its file path, the name of its parent folder, whether it is selected and
 * its position in the selection. Setters return the instance so that construction can be chained.
 * Parcelable support writes and reads the four fields in a fixed order.
 */
package util.pickvideo;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo implements Parcelable {

    public Photo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * would mix up the values.
     */
    protected Photo(Parcel in) {
        folder = in.readString();
        path = in.readString();
        selected = in.readByte() != 0;
        selectedIndex = in.readInt();
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    public String getPath() {
        return path;
    }

    public Photo setPath(String path) {
        this.path = path;

        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public Photo setSelected(boolean selected) {
        this.selected = selected;

        return this;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Photo setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;

        return this;
    }

    public String getFolder() {
        return folder;
    }

    public Photo setFolder(String folder) {
        this.folder = folder;

        return this;
    }

    private String path;
    private String folder;
    private boolean selected = false;
    /**
     * Stays -1 until SelectedPhotosFragment numbers the selection, which counts from 1.
     */
    private int selectedIndex = -1;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(folder);
        dest.writeString(path);
        // The boolean is stored as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(selectedIndex);
    }
}
