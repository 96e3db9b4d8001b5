/*
 * Works out a banner size for subclasses of the shared ad provider base: an anchored adaptive
 * banner fitted to the current screen width in the current orientation, or the standard fixed
 * banner size if anything in the measuring throws.
 */
package ads.admob

import android.app.Activity
import android.util.DisplayMetrics
import android.view.Display

import com.google.android.gms.ads.AdSize

abstract class AdMobAdProvider(
    appResId: Int,
    bannerAdResId: Int,
    interstitialAdResId: Int,
    rewardAdResId: Int
) : AdProvider(appResId, bannerAdResId, interstitialAdResId, rewardAdResId) {
    
    protected fun getAdaptiveBannerSize(activity: Activity): AdSize = try {
        // Screen width in dp
        val display: Display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density: Float = outMetrics.density
        // Converts pixels to dp by dividing by density and truncating. For example, a
        // 1080-pixel-wide screen at density 2.75 gives 392.7, which becomes 392 dp.
        val adWidth = (outMetrics.widthPixels / density).toInt()

        // Get adaptive banner size
        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    } catch (e: Exception) {
        AdSize.BANNER // Fallback to standard banner size
    }
}
