// Stand-in for the Facebook SDK's FacebookCallback (the SDK is a sign-in service and is not
// used here): the callback a screen hands to its share handler.
package com.facebook;

/**
 * Told how a share ended.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
