/*
 * Keeps an ordered list of ad providers and tries each ad request against them in turn until one
 * succeeds. The list is built once, lazily, from createProviders, then reordered by a
 * comma-separated priority list and filtered by an exclude list, so both setters only take effect
 * if they are called before the first ad call. Each request method keeps its own current provider
 * and a callback that refers to itself. On failure it asks findNextProvider for the next entry and
 * retries there, and on success it hands the result to the caller. Only showBanner keeps state
 * across calls, in the bannerShown flag.
 */
package ads.admob

import android.app.Activity
import android.view.View
import android.view.ViewGroup

abstract class AdWaterfall {

    abstract fun createProviders(): List<AdProvider>

    /**
     * Holds comma-separated provider names, and the spaces around each name are trimmed. Names
     * that match no provider are ignored.
     */
    private var priorityList: String? = null
    private var excludeList: String? = null

    /**
     * Example: providers A, B, C with priority "C, B" and exclude "A". Moving B and then C to the
     * front gives C, B, A, and removing A leaves C, B.
     */
    private val providers = lazy {
        val list = ArrayList<AdProvider>()

        val allProviders = ArrayList(createProviders())

        // Walk the priority list backwards so that moving each match to the front keeps the listed order
        priorityList?.let {
            for (i in it.split(",").reversed()) {
                val priority = i.trim()
                for (provider in allProviders) {
                    if (provider.providerName == priority) {
                        // Only the first provider with a matching name is moved, and the break
                        // leaves the loop right after the list is changed.
                        allProviders.remove(provider)
                        allProviders.add(0, provider)
                        break
                    }
                }
            }
        }

        excludeList?.let {
            for (i in it.split(",").reversed()) {
                val exclude = i.trim()
                for (provider in allProviders) {
                    if (provider.providerName == exclude) {
                        // Each excluded name removes at most one provider, the first match, so the
                        // order of this walk does not change the result.
                        allProviders.remove(provider)
                        break
                    }
                }
            }
        }

        list.addAll(allProviders)

        list
    }

    private val providerList: ArrayList<AdProvider> get() = providers.value

    /**
     * Set before any provider is tried. After one banner request has started, later calls without
     * force only make the container visible, even if every provider failed.
     */
    private var bannerShown: Boolean = false

    // Returns the provider that follows the given one in the waterfall, or null if it was the last
    private fun findNextProvider(provider: AdProvider?): AdProvider? {
        // Matches by equality and takes the first match. A null provider, or the last one, yields
        // null, and that ends the caller's retry chain.
        for ((position, adProvider) in providerList.withIndex()) {
            val nextPosition = position + 1
            if (provider == adProvider && nextPosition < providerList.size) {
                return providerList[nextPosition]
            }
        }
        return null
    }

    fun showInterstitial(activity: Activity) {
        var currentProvider: AdProvider? = providers.value.firstOrNull()

        // lateinit lets the lambda pass itself to the next provider. Each failure advances one
        // step, and the retries stop without notice once the list runs out. Once an SDK is
        // initialized, an interstitial is loaded and shown through the waterfall.
        lateinit var onResult: (loaded: Boolean) -> Unit
        onResult = { loaded ->
            if (!loaded) {
                currentProvider = findNextProvider(currentProvider)
                currentProvider?.initialize(activity, onResult)
            } else {
                // The helper gets empty callbacks, so its outcome reaches no caller. loadAndShow
                // then starts its own walk from the first provider.
                loadAndShow(activity, { _, _ -> }, {})
            }
        }

        // With an empty provider list nothing runs and no callback fires.
        currentProvider?.initialize(activity, onResult)
    }

    fun showBanner(
        activity: Activity,
        viewGroup: ViewGroup?,
        canShowAds: () -> Boolean,
        force: Boolean,
    ) {
        // canShowAds gates the whole call and is also passed to each provider.
        if (!canShowAds()) return

        if (bannerShown && !force) {
            viewGroup?.visibility = View.VISIBLE
            return
        } else {
            bannerShown = true
        }

        var currentProvider: AdProvider? = providers.value.firstOrNull()

        lateinit var onResult: (loaded: Boolean) -> Unit
        // Only a failure advances to the next provider. A successful load needs no further step,
        // and a failure at the end of the list goes unreported.
        onResult = { loaded ->
            if (!loaded) {
                currentProvider = findNextProvider(currentProvider)
                currentProvider?.loadBanner(
                    activity,
                    viewGroup,
                    canShowAds,
                    onResult,
                )
            }
        }

        currentProvider?.loadBanner(
            activity,
            viewGroup,
            canShowAds,
            onResult,
        )
    }

    fun loadAndShow(
        activity: Activity,
        onLoaded: (loaded: Boolean, data: Any?) -> Unit,
        onShown: () -> Unit,
    ) {
        var currentProvider: AdProvider? = providers.value.firstOrNull()

        lateinit var onInternalLoaded: (loaded: Boolean, data: Any?) -> Unit
        onInternalLoaded = { loaded, data ->
            if (!loaded) {
                currentProvider = findNextProvider(currentProvider)

                currentProvider?.loadInterstitial(
                    activity,
                    onInternalLoaded,
                    onShown,
                ) ?: run {
                    onLoaded(false, null)
                }
            } else {
                onLoaded(true, data)
                // The loaded ad is shown at once; onShown follows a show that succeeded.
                currentProvider?.showInterstitial(activity, data) { shown -> if (shown) onShown() }
            }
        }

        // onShown is also handed to the provider directly. When no provider is left, the safe call
        // yields null and the elvis branch reports a failed load.
        currentProvider?.loadInterstitial(
            activity,
            onInternalLoaded,
            onShown,
        ) ?: run {
            onLoaded(false, null)
        }
    }

    /**
     * Walks the waterfall using each provider's loadRewarded and passes the first loaded data to
     * onLoaded without showing it. It reports false once the list is exhausted.
     */
    fun loadOnly(
        activity: Activity,
        onLoaded: (loaded: Boolean, data: Any?) -> Unit,
    ) {
        var currentProvider: AdProvider? = providers.value.firstOrNull()

        lateinit var onInternalLoaded: (loaded: Boolean, data: Any?) -> Unit
        onInternalLoaded = { loaded, data ->
            if (!loaded) {
                currentProvider = findNextProvider(currentProvider)

                currentProvider?.loadRewarded(
                    activity,
                    onInternalLoaded,
                ) ?: run {
                    onLoaded(false, null)
                }
            } else {
                onLoaded(true, data)
            }
        }

        currentProvider?.loadRewarded(
            activity,
            onInternalLoaded,
        ) ?: run {
            onLoaded(false, null)
        }
    }

    /**
     * Asks every provider in the list to clear its banner from the container, whichever one loaded
     * it. bannerShown is left unchanged.
     */
    fun destroyAds(viewGroup: ViewGroup?) {
        providerList.forEach { it.clearBanner(viewGroup) }
    }

    /**
     * Works like loadOnly, but the load data is dropped and only the boolean result is passed on
     * to onResult.
     */
    fun loadRewarded(
        activity: Activity,
        data: Any?,
        onResult: (loaded: Boolean) -> Unit,
    ) {
        var currentProvider: AdProvider? = providers.value.firstOrNull()

        lateinit var onInternalResult: (loaded: Boolean) -> Unit
        onInternalResult = { loaded ->
            if (!loaded) {
                currentProvider = findNextProvider(currentProvider)

                currentProvider?.loadRewarded(
                    activity,
                ) { loaded, _ -> onInternalResult(loaded) } ?: run {
                    onResult(false)
                }
            } else {
                onResult(true)
            }
        }

        currentProvider?.loadRewarded(
            activity,
        ) { loaded, _ -> onInternalResult(loaded) } ?: run {
            onResult(false)
        }
    }

    /**
     * Tries to show the same data on each provider in turn. onRewarded goes straight to the
     * providers, and onResult(false) fires once the list is exhausted.
     */
    fun showRewarded(
        activity: Activity,
        data: Any?,
        onRewarded: (rewarded: AdRewardedItem) -> Unit,
        onResult: (loaded: Boolean) -> Unit,
    ) {
        var currentProvider: AdProvider? = providers.value.firstOrNull()

        lateinit var onInternalResult: (loaded: Boolean) -> Unit
        onInternalResult = { loaded ->
            if (!loaded) {
                currentProvider = findNextProvider(currentProvider)

                currentProvider?.showRewarded(
                    activity,
                    data,
                    onRewarded,
                    onInternalResult,
                ) ?: run {
                    onResult(false)
                }
            } else {
                onResult(true)
            }
        }

        currentProvider?.showRewarded(
            activity,
            data,
            onRewarded,
            onInternalResult,
        ) ?: run {
            onResult(false)
        }
    }

    fun getExcludeList(): String? {
        return excludeList
    }

    fun getPriorityList(): String? {
        return priorityList
    }

    fun setExcludeList(value: String?) {
        this.excludeList = value
    }

    fun setPriorityList(value: String?) {
        this.priorityList = value
    }
}
