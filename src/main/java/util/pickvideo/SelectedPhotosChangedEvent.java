/*
 * Bus event carrying the current list of selected photos after it has been renumbered.
 */
package util.pickvideo;

import java.util.List;

import util.event.DefaultEvent;

public class SelectedPhotosChangedEvent extends DefaultEvent {
    private List<Photo> photos;

    public SelectedPhotosChangedEvent(List<Photo> photos) {
        this.photos = photos;
    }

    public List<Photo> getPhotos() {
        return photos;
    }
}
