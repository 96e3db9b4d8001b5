/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), an ad network that is not
 * rebuilt here. It serves no ad: every load fails as "no fill", unless a test calls
 * MobileAds.setTestFill to make it serve one.
 */
package com.yandex.mobile.ads.common;

public class AdRequestConfiguration {

    public static class Builder {
        /**
         * The unit id and age are dropped, while the SDK's request carries them.
         */
        public Builder(String adUnitId) {
        }

        public Builder setAge(String age) {
            return this;
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration();
        }
    }
}
