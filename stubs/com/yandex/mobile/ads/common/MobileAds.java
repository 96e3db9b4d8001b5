/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad network that is not
 * rebuilt here. It serves no ad: every load fails as "no fill", unless a test calls
 * MobileAds.setTestFill to make it serve one.
 */
package com.yandex.mobile.ads.common;

import android.content.Context;

public final class MobileAds {

    static boolean fill;
    static int rewardAmount;

    private MobileAds() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        // Completes within the call, while the SDK reports completion later.
        listener.onInitializationCompleted();
    }

    /** A test's own call: later loads are served, and a shown rewarded ad grants the amount. */
    public static void setTestFill(boolean serve, int reward) {
        fill = serve;
        rewardAmount = reward;
    }

    public static boolean isFilled() {
        return fill;
    }

    public static int getRewardAmount() {
        return rewardAmount;
    }
}
