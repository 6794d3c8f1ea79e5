package util.video.picker;

import java.util.List;

import util.event.DefaultEvent;

/**
 * Bus event carrying the selected videos once they are renumbered. The picker only refreshes its
 * grid on it.
 */
public class VideosLoadedEvent extends DefaultEvent {
    private List<Video> videos;

    public VideosLoadedEvent(List<Video> videos) {
        this.videos = videos;
    }
}
