package com.solvavan.nowatermark.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvavan.nowatermark.data.NetworkHelper;

/**
 * Registered by App for connectivity and Wi-Fi broadcasts; every broadcast reaches the
 * NetworkHelper listeners.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkHelper.getInstance().notifyNetworkChanged();
    }
}
