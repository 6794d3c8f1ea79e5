/*
 * Bus event carrying one Video; the fragment copies that video's edited path.
 */
package util.video.picker;

import util.event.DefaultEvent;

public class VideoEvent extends DefaultEvent {

    private Video video;

    public VideoEvent(Video video) {
        this.video = video;
    }

    public Video getVideo() {
        return video;
    }

}
