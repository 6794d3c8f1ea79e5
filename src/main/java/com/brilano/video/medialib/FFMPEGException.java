/*
 * An unchecked error whose message ends with the native code, e.g. "x, error -2".
 */
package com.brilano.video.medialib;

/**
 * 本地媒体库的错误（带错误码）
 */
public class FFMPEGException extends RuntimeException {

    public FFMPEGException(String message, int code) {
        super(message + ", error " + code);
    }
}
