// Stand-in for Google Mobile Ads (ads are not rebuilt here): a full-screen ad that, once loaded,
// opens and closes when shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Ad ad = new Ad();

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        ad.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return ad.adUnitId;
    }

    public void setAdListener(AdListener listener) {
        ad.listener = listener;
    }

    public void loadAd(AdRequest request) {
        ad.load();
    }

    public boolean isLoaded() {
        return ad.loaded;
    }

    public void show() {
        ad.openAndClose();
    }
}
