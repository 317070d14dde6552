/*
 * Signals that the set or the states of download jobs may have changed.
 */
package com.solvavan.nowatermark.data.download;

public interface TaskChangeListener {
    void onChanged();
}
