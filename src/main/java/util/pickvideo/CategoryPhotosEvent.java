/*
 * Bus event carrying one folder's photo list from the category fragment to the grid fragment.
 */
package util.pickvideo;

import java.util.List;

import util.event.DefaultEvent;

public class CategoryPhotosEvent extends DefaultEvent {
    private List<Photo> photos;

    public CategoryPhotosEvent(List<Photo> photos) {
        this.photos = photos;
    }

    public List<Photo> getPhotos() {
        return photos;
    }
}
