/*
 * Implements the ad provider contract on the Yandex Mobile Ads SDK. A banner view is built fresh
 * for each call and is put into the caller's container only once it has loaded and canShowAds
 * still allows it. Interstitial and rewarded ads are fetched through loaders kept in fields and
 * handed to the caller as untyped objects. The caller passes such an object back to the matching
 * show method, which casts it and reports false if the cast or the show throws. A resource id of
 * -1 makes a load method report failure at once, without sending a request.
 */
package ads.admob

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

class YandexAdProvider(
    appResId: Int,
    bannerAdResId: Int,
    interstitialAdResId: Int,
    rewardAdResId: Int
) : AdProvider(appResId, bannerAdResId, interstitialAdResId, rewardAdResId) {
    
    override val providerName: String
        get() = "yandex"
    
    /**
     * Each loader is created on first use and reused by later loads. Its load listener is set again
     * before each load, so each load answers its own caller.
     */
    private var rewardedLoader: RewardedAdLoader? = null
    private var interstitialLoader: InterstitialAdLoader? = null
    
    override fun initialize(activity: Activity, onResult: (Boolean) -> Unit) {
        // Uses the application context, not the activity. onResult is only ever given true,
        // because this code has no failure path.
        MobileAds.initialize(activity.applicationContext) { onResult(true) }
    }
    
    override fun loadBanner(
        activity: Activity,
        group: ViewGroup?,
        canShowAds: () -> Boolean,
        onResult: (Boolean) -> Unit
    ) {
        // Hides the container first. It stays hidden if the load fails or canShowAds refuses, and
        // only a successful, allowed load shows it again.
        group?.visibility = View.GONE
        
        if (bannerAdResId != -1) {
            val adUnitId = activity.getString(bannerAdResId)
            val adView = BannerAdView(activity)
            adView.setAdUnitId(adUnitId)
            
            // Banner width in dp, taken from the container or else the screen
            var bannerWidth = 300
            try {
                val metrics = activity.resources.displayMetrics
                // The container's width is used only when it is above 0, which happens after
                // layout; otherwise the full screen width is used. For example, a 720-pixel
                // container at density 2.0 gives 360 dp.
                val width = if (group != null && group.width > 0) {
                    group.width.toFloat()
                } else {
                    metrics.widthPixels.toFloat()
                }
                bannerWidth = (width / metrics.density).toInt()
            } catch (e: Exception) {
                // Use default
            }
            
            // Requests a sticky banner size for the computed dp width.
            adView.setAdSize(BannerAdSize.stickySize(activity, bannerWidth))
            
            // Set up ad listener
            adView.setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdLoaded() {
                    // canShowAds is checked when the ad arrives, not when it was requested. If it
                    // returns false, the banner is neither attached nor reported, and onResult is
                    // never called for this load.
                    if (canShowAds()) {
                        onResult(true)
                        // Removes any earlier banner before adding the new one, so repeated loads
                        // leave a single banner in the container.
                        group?.removeAllViews()
                        group?.addView(adView)
                        group?.visibility = View.VISIBLE
                    }
                }
                
                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    // The container stays hidden from the start of the call, so a failed load
                    // shows nothing.
                    onResult(false)
                }
                
                override fun onAdClicked() {
                    // Nothing to do
                }
                
                override fun onLeftApplication() {
                    // Nothing to do
                }
                
                override fun onReturnedToApplication() {
                    // Nothing to do
                }
                
                override fun onImpression(impressionData: ImpressionData?) {
                    // Nothing to do
                }
            })
            
            val adRequest = AdRequest.Builder().build()
            // The request returns at once. onResult is called later from the listener above.
            adView.loadAd(adRequest)
        } else {
            // Without a banner unit, failure is reported straight away. The container was already
            // hidden above.
            onResult(false)
        }
    }
    
    override fun loadInterstitial(
        activity: Activity,
        onLoaded: (Boolean, Any?) -> Unit,
        onShown: () -> Unit
    ) {
        if (interstitialAdResId != -1) {
            val adUnitId = activity.getString(interstitialAdResId)
            
            // The loader is bound to the activity of the first call that creates it. Later calls
            // reuse it, even from another activity.
            if (interstitialLoader == null) {
                interstitialLoader = InterstitialAdLoader(activity)
            }
            interstitialLoader?.setAdLoadListener(object : InterstitialAdLoadListener {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // The ad goes out untyped; showInterstitial casts it back to InterstitialAd.
                    onLoaded(true, interstitialAd)
                }
                
                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    onLoaded(false, null)
                }
            })
            
            // Unlike the rewarded request, this configuration sets nothing beyond the ad unit id.
            val adRequestConfiguration = AdRequestConfiguration.Builder(adUnitId).build()
            interstitialLoader?.loadAd(adRequestConfiguration)
        } else {
            onLoaded(false, null)
        }
    }
    
    override fun loadRewarded(
        activity: Activity,
        onLoaded: (Boolean, Any?) -> Unit
    ) {
        if (rewardAdResId != -1) {
            val adUnitId = activity.getString(rewardAdResId)
            
            // Create rewarded loader if not exists
            if (rewardedLoader == null) {
                rewardedLoader = RewardedAdLoader(activity)
            }
            rewardedLoader?.setAdLoadListener(object : RewardedAdLoadListener {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    onLoaded(true, rewardedAd)
                }
                
                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    onLoaded(false, null)
                }
            })
            
            // Adds a fixed age value to every rewarded request.
            val adRequestConfiguration = AdRequestConfiguration.Builder(adUnitId)
                .setAge("18")
                .build()
            rewardedLoader?.loadAd(adRequestConfiguration)
        } else {
            onLoaded(false, null)
        }
    }
    
    /**
     * Removes a shown banner from the container, so it no longer holds the activity.
     */
    override fun clearBanner(group: ViewGroup?) {
        group?.removeAllViews()
    }
    
    override fun showInterstitial(
        activity: Activity,
        ad: Any?,
        onResult: (Boolean) -> Unit
    ) {
        try {
            // A null ad or an ad of another type fails this cast. The resulting exception, like
            // any other thrown in this block, turns into onResult(false).
            val interstitialAd = ad as InterstitialAd
            
            // Set up event listener
            interstitialAd.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdShown() {
                    // Ad shown, nothing to do
                }
                
                override fun onAdFailedToShow(adError: AdError) {
                    // Ad failed to show, nothing to do
                }
                
                override fun onAdDismissed() {
                    // Ad dismissed, nothing to do
                }
                
                override fun onAdClicked() {
                    // Ad clicked, nothing to do
                }
                
                override fun onAdImpression(impressionData: ImpressionData?) {
                    // Ad impression, nothing to do
                }
            })
            
            interstitialAd.show(activity)
            // True means only that show returned without throwing, not that the ad was seen or
            // closed.
            onResult(true)
        } catch (e: Exception) {
            onResult(false)
        }
    }
    
    override fun showRewarded(
        activity: Activity,
        ad: Any?,
        onRewarded: (AdRewardedItem) -> Unit,
        onResult: (Boolean) -> Unit
    ) {
        try {
            // As with interstitials, a null or wrongly typed ad throws here and is reported as
            // false.
            val rewardedAd = ad as RewardedAd
            
            // Set up event listener
            rewardedAd.setAdEventListener(object : RewardedAdEventListener {
                override fun onAdShown() {
                    // Ad shown, nothing to do
                }
                
                override fun onAdFailedToShow(adError: AdError) {
                    // Ad failed to show, nothing to do
                }
                
                override fun onAdDismissed() {
                    // Ad dismissed, nothing to do
                }
                
                override fun onAdClicked() {
                    // Ad clicked, nothing to do
                }
                
                override fun onAdImpression(impressionData: ImpressionData?) {
                    // Ad impression, nothing to do
                }
                
                override fun onRewarded(reward: Reward) {
                    // This is the only callback that acts: it passes on the reward's amount. The
                    // name is not taken from the reward.
                    onRewarded(AdRewardedItem("", reward.amount))
                }
            })
            
            rewardedAd.show(activity)
            // onResult(true) comes straight after show returns, whether or not onRewarded ever
            // fires.
            onResult(true)
        } catch (e: Exception) {
            onResult(false)
        }
    }
}
