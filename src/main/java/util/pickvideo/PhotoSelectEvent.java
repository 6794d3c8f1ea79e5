/*
 * Bus event asking to add a photo to the selection, carrying the photo and its folder name.
 */
package util.pickvideo;

import util.event.DefaultEvent;

public class PhotoSelectEvent extends DefaultEvent {
    private Photo photo;
    private String folder;

    public PhotoSelectEvent(Photo photo, String folder) {
        this.photo = photo;
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }

    public Photo getPhoto() {
        return photo;
    }
}
