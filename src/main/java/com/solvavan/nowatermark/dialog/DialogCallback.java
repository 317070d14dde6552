/*
 * Receives a dialog's confirmed value of type T, or its cancellation.
 */
package com.solvavan.nowatermark.dialog;

public interface DialogCallback<T> {
    void onConfirm(T data);

    void onCancel();
}
