package com.ixdato.Badr.Almeshari.siranabawiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/** Keeps the last connectivity state that the system broadcast; connected until told otherwise. */
public class ConnectivityChecker extends BroadcastReceiver {

    private static volatile boolean connected = true;

    static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
