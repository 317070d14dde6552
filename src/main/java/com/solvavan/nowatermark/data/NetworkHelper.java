package com.solvavan.nowatermark.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvavan.nowatermark.App;

import java.util.ArrayList;

/**
 * Passes each network change that NetworkStateReceiver hears on to the registered listeners.
 */
public class NetworkHelper {
    private static volatile NetworkHelper instance;
    private ArrayList<NetworkListener> listeners = new ArrayList<>();

    private NetworkHelper() {
    }

    public static NetworkHelper getInstance() {
        if (instance == null) {
            synchronized (NetworkHelper.class) {
                if (instance == null) {
                    instance = new NetworkHelper();
                }
            }
        }
        return instance;
    }

    /**
     * -1 when no network is connected, else the ConnectivityManager type of the active one, such
     * as TYPE_WIFI or TYPE_MOBILE.
     */
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    public void addNetworkListener(NetworkListener listener) {
        listeners.add(listener);
    }

    public void notifyNetworkChanged() {
        for (NetworkListener listener : listeners) {
            listener.onNetworkChanged();
        }
    }

    public interface NetworkListener {
        void onNetworkChanged();
    }
}
