/*
 * Shows a purchase dialog that can offer three ways to unlock features: a link to a separate paid
 * app, a rewarded ad that grants timed access, and a list of one-time in-app products loaded
 * through BillingManager. The factory methods put the title, SKU array resource id, flags and
 * paid-app strings into the arguments bundle, while the ad waterfall and callbacks are assigned
 * straight to fields. onCreateView reads those arguments and inflates the binding, then setupViews
 * shows or hides each section and starts ad loading and the product query. Product rows are built
 * from the query result and re-checked each time purchasesLiveData emits. The ad flow hinges on
 * rewardToken: a load stores it, and a show uses it and clears it.
 */
package app.dialog

import ads.admob.AdRewardedItem
import ads.admob.AdWaterfall
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.ProductDetails
import databinding.FragmentBinding
import net.garnovan.android.sshserver.R
import app.filepicker.PaidAppHost
import iap.BillingManager
import app.util.FileUtils
import java.text.SimpleDateFormat

class PurchaseDialogFragment : BaseDialogFragment() {

    /**
     * SKU ids come from the string array resource named in the arguments; the list is empty when
     * that id is -1, and an empty list hides the products section.
     */
    private lateinit var skuList: List<String>

    private var inflater: LayoutInflater? = null
    private lateinit var title: String
    private var hasRewardedAd = false
    /**
     * Opaque token returned by rewardedAd.loadOnly; non-null means a loaded ad is ready, and it is
     * cleared after one showRewarded call, so each load is shown at most once.
     */
    private var rewardToken: Any? = null
    /**
     * Set only by createWithCallbacks and not stored in the arguments bundle.
     */
    private var rewardedAd: AdWaterfall? = null
    private var onRewarded: (AdRewardedItem?) -> Unit = {}
    private var onDismissed: () -> Unit = {}
    /**
     * Products container from the binding; onProductsReceived appends item rows here and
     * refreshItemViews walks its children.
     */
    private var container: ViewGroup? = null
    private var dateFormat: SimpleDateFormat? = null
    private var subscriptionObserver: MutableLiveData<Boolean>? = null
    private var binding: FragmentBinding? = null
    /**
     * Non-null accessor that throws if it is read before onCreateView assigns binding.
     */
    private val requireBinding: FragmentBinding
        get() = binding!!

    private fun setupViews() {
        setBottomBar(requireBinding.bottomBar.root)
        val toolbar = requireBinding.toolbar
        toolbar.title = title
        toolbar.setNavigationOnClickListener { dismiss() }

        val paidAppId = requireArguments().getString("Key.PaidAppId", null)
        // The paid-app section appears only when an app id was given and the hosting activity
        // implements PaidAppHost.
        if (paidAppId != null && requireActivity() is PaidAppHost) {
            requireBinding.paidAppLayout.visibility = View.VISIBLE
            val paidAppText = requireArguments().getString("Key.PaidAppText", null)
            if (paidAppText != null)
                requireBinding.paidAppButton.text = paidAppText
            requireBinding.paidAppButton.setOnClickListener {
                app.market.openAppPage(requireActivity(), paidAppId)
            }
        }

        if (hasRewardedAd && rewardedAd != null) {
            requireBinding.rewardedAdLayout.visibility = View.VISIBLE
            requireBinding.rewardedAdButton.setOnClickListener { view ->
                if (rewardToken != null) {
                    rewardedAd?.showRewarded(requireActivity(), rewardToken,
                        { rewardedItem ->
                            val days = rewardedItem?.amount ?: 0
                            if (days > 0) {
                                BillingManager.getInstance().grantTimedReward(days * 24 * 3600 * 1000L)
                            }
                            // onRewarded runs even when nothing was granted, receiving the
                            // possibly null item.
                            onRewarded(rewardedItem)
                        }, { isSuccess ->
                            if (!isSuccess) {
                                showMessageRes(R.string.reward_failed)
                            }
                        })
                    // Clearing the token right after starting the show makes the next click load a
                    // fresh ad.
                    rewardToken = null
                } else {
                    // Click again once the ad has been loaded
                    showRewardedAd {
                        // Re-enters this listener, now with rewardToken set; onFinished runs only
                        // on a successful load, so a failed load does not loop.
                        view.performClick()
                    }
                }
            }
            // Preloads the ad when the dialog opens, so the button is ready before the first
            // click.
            showRewardedAd()
        } else {
            requireBinding.rewardedAdLayout.visibility = View.GONE
        }

        if (skuList.isNotEmpty())
            loadProducts()
        else
            requireBinding.productsLayout.visibility = View.GONE
    }

    /**
     * Disables the button and shows progress while loading; the load callback re-enables the
     * button whether or not it succeeded, but calls onFinished only on success.
     */
    private fun showRewardedAd(onFinished: () -> Unit = {}) {
        requireBinding.rewardedAdProgress.visibility = View.VISIBLE
        requireBinding.rewardedAdButton.isEnabled = false
        requireBinding.rewardedAdButton.text = getString(R.string.loading)
        rewardedAd?.loadOnly(requireActivity()) { isSuccess, token ->
            try {
                rewardToken = token
                requireBinding.rewardedAdProgress.visibility = View.GONE
                requireBinding.rewardedAdButton.isEnabled = true
                if (isSuccess) {
                    requireBinding.rewardedAdButton.text = getString(R.string.watch_ad)
                    onFinished()
                } else {
                    requireBinding.rewardedAdButton.text = getString(R.string.ad_unavailable)
                }
            } catch (e: Exception) {
                Log.d("Purchase", "Exception when calling loadRewardedVideoAd.onLoaded()")
            }
        }
    }

    private fun showError(errorMsg: String) {
        hideBottomBar()
        // Replaces the loading message with the generic query_error text.
        showBottomBar(R.string.query_error, -1, null, -1, null)
    }

    private fun onProductsReceived(products: List<ProductDetails>) {
        hideBottomBar()
        Log.d("Purchase", "product num: " + products.size)
        // Sort by title
        val list = products.sortedWith { pd1, pd2 ->
            pd1.title.compareTo(pd2.title)
        }
        // An empty result shows the no_products message in place of the loading text.
        if (list.isEmpty()) {
            showBottomBar(R.string.no_products, -1, null, -1, null)
            return
        }
        for (product in list) {
            Log.d("Purchase", "product: $product")
            // Check only in-app purchase
            val offerDetails = product.oneTimePurchaseOfferDetails ?: continue

            val sku = product.productId
            val title = product.title
            val description = product.description
            var price = offerDetails.formattedPrice

            val view = inflater!!.inflate(R.layout.item_iap, container, false)
            // The tag keeps the product so refreshItemViews can recover it from the row later.
            view.tag = product
            Log.d("Purchase", "sku: $sku, p: $price, t: $title")
            view.findViewById<TextView>(R.id.title).text = title
            view.findViewById<TextView>(R.id.description).text = description
            val button = view.findViewById<Button>(R.id.button)
            val owned = BillingManager.getInstance().isProductPurchased(sku)
            Log.d("Purchase", "+++ Add view, owned=" + owned + ", id=" + sku)
            // Owned products show the purchased label with a disabled button in place of the
            // price.
            if (owned) {
                price = getString(R.string.purchased)
                button.isEnabled = false
            }
            button.text = price
            button.setOnClickListener {
                launchPurchase(product)
            }
            container!!.addView(view)
        }
    }

    /**
     * The success callback is empty; row state is updated through the purchasesLiveData observer
     * set up in loadProducts.
     */
    private fun launchPurchase(product: ProductDetails) {
        BillingManager.getInstance().launchPurchaseFlow(
            requireActivity(), product, null, {
            }, { errorMsg ->
                showMessage(errorMsg!!)
            })
    }

    private fun loadProducts() {
        showBottomBar(R.string.loading, -1, null, -1, null)
        // Load SKU
        subscriptionObserver = BillingManager.getInstance().queryProductDetails(skuList,
            { products ->
                onProductsReceived(products ?: ArrayList())
            },
            { errorMsg ->
                showError(errorMsg)
            }
        )
        val data = BillingManager.getInstance().purchasesLiveData
        // Bound to viewLifecycleOwner, so emissions stop when the view is destroyed; an emission
        // that arrives before any rows exist finds no children and changes nothing.
        data.observe(viewLifecycleOwner) { subscriptionsMap ->
            refreshItemViews(subscriptionsMap)
        }
    }

    /**
     * The map is used only for logging; ownership is checked again for each row through
     * isProductPurchased.
     */
    private fun refreshItemViews(map: Map<String, BillingManager.PurchaseGroup>) {
        Log.d("Purchase", "+++ Update item view, size=" + map.size)
        // A null container counts as zero children, so the loop is skipped.
        val childCount = container?.childCount ?: 0
        for (i in 0 until childCount) {
            val v = container?.getChildAt(i) ?: continue
            val button = v.findViewById<Button>(R.id.button) ?: continue
            // Rows whose tag holds no ProductDetails are skipped.
            val item = v.tag as ProductDetails?
            if (item == null) {
                Log.d("Purchase", "Item in this view is null: View at #" + i)
                continue
            }
            val sku = item.productId
            val owned = BillingManager.getInstance().isProductPurchased(sku)
            Log.d("Purchase", "+++ Update item view, owned=" + owned)
            if (owned) {
                button.text = getString(R.string.purchased)
                button.isEnabled = false
            } else {
                val offer = item.oneTimePurchaseOfferDetails
                // Falls back to an empty label when the product has no one-time offer.
                val price = offer?.formattedPrice ?: ""
                button.text = price
                button.setOnClickListener {
                    launchPurchase(item)
                }
            }
        }
    }

    /**
     * Binding and fields must all be set before setupViews, which reads title, hasRewardedAd,
     * skuList, inflater and container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentBinding.inflate(inflater, container, false)
        this.inflater = LayoutInflater.from(requireContext())
        this.container = requireBinding.productsContainer
        this.title = requireArguments().getString("Key.Title") ?: ""
        this.hasRewardedAd = requireArguments().getBoolean("Key.HasRewardedAd", false)
        // getInt returns 0 when the key is absent; only -1 selects the empty list.
        val skuId = requireArguments().getInt("Key.SkuArrayResId")
        this.skuList = if (skuId != -1) {
            val skuSet = resources.getStringArray(skuId)
            listOf(*skuSet)
        } else {
            emptyList()
        }
        // Month-day-year pattern using the locale that FileUtils.getLocale picks from the current
        // configuration.
        this.dateFormat = SimpleDateFormat("MMM dd, yyyy", FileUtils.getLocale(resources.configuration))

        setupViews()
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pushes true into the LiveData returned by queryProductDetails once the view is gone.
        subscriptionObserver?.value = true
    }

    companion object {

        /**
         * Convenience factory with no custom button text for the paid app and no dismiss callback.
         */
        @JvmStatic
        fun createSimple(title: String?,
                         skuArrayResId: Int,
                         paidAppId: String?,
                         hasRewardedAd: Boolean,
                         rewardedAd: AdWaterfall?,
                         onRewarded: (AdRewardedItem?) -> Unit
        ): PurchaseDialogFragment {
            return create(title, skuArrayResId, paidAppId, null, hasRewardedAd, rewardedAd, onRewarded)
        }

        fun create(title: String?,
                   skuArrayResId: Int,
                   paidAppId: String?,
                   paidAppText: String?,
                   hasRewardedAd: Boolean,
                   rewardedAd: AdWaterfall?,
                   onRewarded: (AdRewardedItem?) -> Unit
        ): PurchaseDialogFragment {
            // Passes an empty onDismissed callback.
            return createWithCallbacks(title, skuArrayResId, paidAppId, paidAppText, hasRewardedAd, rewardedAd, onRewarded) {}
        }

        fun createWithCallbacks(title: String?,
                   skuArrayResId: Int,
                   paidAppId: String?,
                   paidAppText: String?,
                   hasRewardedAd: Boolean,
                   rewardedAd: AdWaterfall?,
                   onRewarded: (AdRewardedItem?) -> Unit,
                   onDismissed: () -> Unit
        ): PurchaseDialogFragment {
            val args = Bundle()
            args.putString("Key.Title", title)
            args.putInt("Key.SkuArrayResId", skuArrayResId)
            // The flag is stored as true only when an ad object is also supplied, so setupViews
            // never sees the flag set with no ad.
            args.putBoolean("Key.HasRewardedAd", hasRewardedAd && rewardedAd != null)
            args.putString("Key.PaidAppId", paidAppId)
            args.putString("Key.PaidAppText", paidAppText)
            val fragment = PurchaseDialogFragment()
            // These three values live only on this instance, outside the arguments bundle.
            fragment.rewardedAd = rewardedAd
            fragment.onRewarded = onRewarded
            fragment.onDismissed = onDismissed
            fragment.arguments = args
            return fragment
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The caller's onDismissed runs after the base class has handled the dismissal.
        onDismissed()
    }
}
