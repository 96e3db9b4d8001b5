/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad network that is not
 * rebuilt here. It serves no ad: every load fails as "no fill", unless a test calls
 * MobileAds.setTestFill to make it serve one.
 */
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface RewardedAdEventListener {
    void onAdShown();

    void onAdFailedToShow(AdError error);

    void onAdDismissed();

    void onAdClicked();

    void onAdImpression(ImpressionData impressionData);

    void onRewarded(Reward reward);
}
