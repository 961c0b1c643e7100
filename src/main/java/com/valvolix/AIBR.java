package com.valvolix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears that an app was installed (package added), so that WageActivity can tell a real install
 * from a click that installed nothing.
 */
public class AIBR extends BroadcastReceiver {
    public static boolean isSuccessfulInstall = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            isSuccessfulInstall = true;
        }
    }
}
