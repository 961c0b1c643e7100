// Stand-in for Google Mobile Ads (ads are not rebuilt here): what every ad does. A load succeeds
// when the ad unit id is not empty; each answer reaches the listener through the main looper,
// since the app sets its listeners after it calls loadAd.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

class Ad {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    String adUnitId;
    AdListener listener;
    boolean loaded;

    void load() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Any non-empty id loads, with no network, unlike the real SDK.
                loaded = adUnitId != null && !adUnitId.isEmpty();
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    /** Opens the loaded ad, the user leaves for it, and it closes again. */
    void openAndClose() {
        if (!loaded || listener == null) {
            return;
        }
        listener.onAdOpened();
        listener.onAdLeftApplication();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        });
    }

    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
