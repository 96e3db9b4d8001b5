/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad network that is not
 * rebuilt here. It serves no ad: every load fails as "no fill", unless a test calls
 * MobileAds.setTestFill to make it serve one.
 */
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface BannerAdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdClicked();

    void onLeftApplication();

    void onReturnedToApplication();

    void onImpression(ImpressionData impressionData);
}
