/*
 * Defines the contract for an ad network provider: initialization, loading and clearing a banner
 * in a container, and loading and then showing interstitial and rewarded ads. Every result comes
 * back through a callback rather than a return value. A loaded ad is handed out untyped and is
 * later passed back to the matching show method.
 */
package ads.admob

import android.app.Activity
import android.view.ViewGroup

/**
 * Each resource id defaults to -1, and the shown implementation treats -1 as "no ad unit" for that
 * ad type.
 */
abstract class AdProvider(
    private val appResId: Int = -1,
    protected val bannerAdResId: Int = -1,
    protected val interstitialAdResId: Int = -1,
    protected val rewardAdResId: Int = -1
) {
    abstract val providerName: String
    
    abstract fun initialize(activity: Activity, onResult: (Boolean) -> Unit)
    
    abstract fun loadBanner(
        activity: Activity,
        group: ViewGroup?,
        canShowAds: () -> Boolean,
        onResult: (Boolean) -> Unit
    )
    
    /**
     * onLoaded gives a success flag and the loaded ad as Any?. That object is what
     * showInterstitial expects back as its ad argument.
     */
    abstract fun loadInterstitial(
        activity: Activity,
        onLoaded: (Boolean, Any?) -> Unit,
        onShown: () -> Unit
    )
    
    abstract fun loadRewarded(
        activity: Activity,
        onLoaded: (Boolean, Any?) -> Unit
    )
    
    abstract fun clearBanner(group: ViewGroup?)
    
    abstract fun showInterstitial(
        activity: Activity,
        ad: Any?,
        onResult: (Boolean) -> Unit
    )
    
    abstract fun showRewarded(
        activity: Activity,
        ad: Any?,
        onRewarded: (AdRewardedItem) -> Unit,
        onResult: (Boolean) -> Unit
    )
    
    companion object
}
