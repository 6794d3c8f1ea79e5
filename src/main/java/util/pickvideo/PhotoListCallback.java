/*
 * Receives the full list of scanned photos once a load finishes.
 */
package util.pickvideo;

import java.util.List;

public interface PhotoListCallback {

    void onPhotosLoaded(List<Photo> photos);
}
