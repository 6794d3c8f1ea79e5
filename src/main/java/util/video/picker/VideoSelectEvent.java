/*
 * Bus event posted by the picker grid when a tapped video becomes selected; it carries that video.
 */
package util.video.picker;

import util.event.DefaultEvent;

public class VideoSelectEvent extends DefaultEvent {
    private Video video;

    public VideoSelectEvent(Video video) {
        this.video = video;
    }

    public Video getVideo() {
        return video;
    }
}
