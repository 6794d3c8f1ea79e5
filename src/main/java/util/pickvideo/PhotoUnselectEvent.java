/*
 * Bus event asking to remove a photo from the selection; only the photo is exposed to readers.
 */
package util.pickvideo;

import util.event.DefaultEvent;

public class PhotoUnselectEvent extends DefaultEvent {
    private Photo photo;
    private String folder;

    public PhotoUnselectEvent(Photo photo, String folder) {
        this.photo = photo;
        this.folder = folder;
    }

    public Photo getPhoto() {
        return photo;
    }
}
