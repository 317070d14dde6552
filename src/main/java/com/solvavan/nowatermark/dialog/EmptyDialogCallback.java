package com.solvavan.nowatermark.dialog;

// Leaves onConfirm to subclasses and ignores cancellation.
public abstract class EmptyDialogCallback<T> implements DialogCallback<T> {
    /**
     * Left empty on purpose: the dialogs dismiss themselves after calling the callback.
     */
    @Override
    public void onCancel() {

    }
}
