/*
 * Delivers an asynchronous outcome: either typed data or an error message.
 */
package com.solvavan.nowatermark.callback;

public interface ResultCallback<D> {
    void onResult(D data);

    void onError(String message);
}
