/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad network that is not
 * rebuilt here. It serves no ad: every load fails as "no fill", unless a test calls
 * MobileAds.setTestFill to make it serve one.
 */
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.MobileAds;

public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        // Answers within the call from the test fill flag, while the SDK loads over the network
        // and answers later.
        if (MobileAds.isFilled()) {
            listener.onAdLoaded(new InterstitialAd());
        } else {
            listener.onAdFailedToLoad(new AdRequestError("No fill"));
        }
    }
}
