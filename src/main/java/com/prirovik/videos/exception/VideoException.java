/*
 * Unchecked exception carrying a message; StorageUtils throws it when external storage is not
 * mounted.
 */
package com.prirovik.videos.exception;

public class VideoException extends RuntimeException {
    public VideoException(String detailMessage) {
        super(detailMessage);
    }
}
