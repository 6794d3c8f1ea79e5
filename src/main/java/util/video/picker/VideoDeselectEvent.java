/*
 * Bus event posted by the picker grid when a tapped video is unselected; it carries that video.
 */
package util.video.picker;

import util.event.DefaultEvent;

public class VideoDeselectEvent extends DefaultEvent {
    private Video video;

    public VideoDeselectEvent(Video video) {
        this.video = video;
    }

    public Video getVideo() {
        return video;
    }
}
