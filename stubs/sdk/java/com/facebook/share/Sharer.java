// Stand-in for the Facebook SDK's Sharer: only its Result type, which the screens' callbacks
// cast a successful share to.
package com.facebook.share;

public interface Sharer {

    /**
     * The result of a finished share.
     */
    final class Result {
    }
}
