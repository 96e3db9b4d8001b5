/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad network that is not
 * rebuilt here. It serves no ad: every load fails as "no fill", unless a test calls
 * MobileAds.setTestFill to make it serve one.
 */
package com.yandex.mobile.ads.rewarded;

public class Reward {
    private final int amount;

    public Reward(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
