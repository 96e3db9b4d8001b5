/*
 * Keeps one process-wide record of the user's paid in-app products and of a time-limited reward,
 * published through purchasesLiveData keyed by product id. init must run first, in the main
 * process: it reads preferences, checks Play services, restores any stored reward, builds the
 * BillingClient and starts connecting. queryPurchases and the purchase listener both feed
 * processPurchases, which adds PURCHASED entries to the map and drops pending ones.
 * grantTimedReward extends a stored expiry time and installs a REWARDED group, which a background
 * thread removes when it runs out. The is/has methods read the map to answer entitlement
 * questions.
 */
package iap

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import net.garnovan.android.sshserver.R
import livedata.LiveDataUtils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import net.garnovan.android.support.BaseApplication
import app.util.FileUtils
import java.util.Calendar

class BillingManager {
    companion object Factory {
        private const val TAG = "SubInv"
        private const val REWARD_PRODUCT_ID = "reward"
        private const val REWARD_UNTIL_PREF = "Pref.RewardUntil"

        /**
         * Single shared instance; it holds the context passed to init for as long as the process
         * lives, hence the lint suppression.
         */
        @SuppressLint("StaticFieldLeak")
        private val instance = BillingManager()
        fun getInstance(): BillingManager {
            return instance
        }
    }

    /**
     * All purchases seen for one product id, stored in purchasesLiveData under that id; type is
     * IAP for groups built from billing results and REWARDED for the reward entry.
     */
    class PurchaseGroup(
        val type: ProductType,
        val product: String,
        val purchases: ArrayList<Purchase> = ArrayList()
    )

    enum class ProductType { IAP, REWARDED, SUBS, PEE }
    enum class State { NONE, QUERYING, QUERIED, ERROR_RESPONSE_NOT_OK, ERROR_NO_PLAY_SERVICES }

    /**
     * Product id to group. Worker threads and callbacks change it in place rather than assigning a
     * new map, and announce changes through LiveDataUtils.notifyChanged.
     */
    val purchasesLiveData = MutableLiveData<MutableMap<String, PurchaseGroup>>().apply { value = HashMap() }
    /**
     * Guards queryPurchases: QUERYING drops a second call while one is running, and
     * ERROR_NO_PLAY_SERVICES drops every later call.
     */
    private val stateLiveData = MutableLiveData<State>().apply { value = State.NONE }

    /**
     * Assigned only by init in the main process; any call that reaches billingClient before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    private val purchaseListener =  PurchasesUpdatedListener { billingResult, list ->
        this.onPurchasesUpdated(billingResult, list)
    }
    private var context: Context? = null
    private var prefs: SharedPreferences? = null
    /**
     * Decides whether the waiting loops keep polling for a ready client or give up at once.
     */
    private var playServicesAvailable: Boolean = false
    /**
     * Set from init's supportIab. When false, purchase results are ignored and the public billing
     * calls report FEATURE_NOT_SUPPORTED.
     */
    private var iabEnabled: Boolean = true
    private var expiryThread: Thread? = null

    private fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        // Callback when a purchase occurs; the purchases are processed off the calling thread.
        Thread {
            processPurchases(billingResult, list)
        }.start()
    }

    /**
     * Replaces any earlier expiry waiter with a new thread that sleeps until time and then drops
     * the reward group. Interrupting an old waiter during its sleep makes the sleep throw, so the
     * catch skips that waiter's removal. A time ten minutes ahead gives a timeout of 600000 ms,
     * while a time already past removes the reward immediately.
     */
    private fun scheduleRewardExpiry(time: Long) {
        try {
            expiryThread?.interrupt()
            expiryThread = Thread {
                try {
                    val now = Calendar.getInstance().timeInMillis
                    val timeout = time - now
                    if(timeout > 0)
                        Thread.sleep(timeout)
                    // remove once expired; an interrupt means the reward was replaced
                    purchasesLiveData.value?.remove(REWARD_PRODUCT_ID)
                    LiveDataUtils.notifyChanged(purchasesLiveData)
                }
                catch(x: Exception) { }
            }
            expiryThread?.start()
        }
        catch(x: Exception) { }
    }

    /**
     * Merges a batch into the map only when IAB is on and the result is OK, then notifies once.
     * Groups created here always get type IAP. Purchases absent from the batch are left untouched,
     * so a query never clears entries by itself.
     */
    private fun processPurchases(billingResult: BillingResult, list: List<Purchase>?) {
        Log.d(TAG, "+++ PBL, withIabSubscription: ${iabEnabled}, processPurchases: ${billingResult.responseCode}")

        if(iabEnabled && billingResult.responseCode == BillingResponseCode.OK) {
            if (null != list) {
                for (purchase in list) {
                    Log.d(
                        TAG,
                        "+++ PBL, processPurchases, purchase state [${purchase.orderId}]=${purchase.purchaseState}"
                    )
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            // The acknowledgement is asynchronous and its result is only logged;
                            // the purchase is listed in the map whether or not it succeeds.
                            if (!purchase.isAcknowledged) {
                                // Grant entitlement to the user.
                                // Acknowledge the purchase if it hasn't already been acknowledged.
                                val acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams
                                        .newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                billingClient.acknowledgePurchase(
                                    acknowledgePurchaseParams.build()
                                ) { onAcknowledged(it) }
                            }
                            // update to screen
                            for(product in purchase.products) {
                                // Is it the first purchase of the product?
                                // If it is, add to the list
                                val group = purchasesLiveData.value?.get(product)
                                if(group != null) {          // yes, not the first, add it
                                    // Matching on orderId keeps a repeated query or listener call
                                    // from listing the same order twice.
                                    val add = group.purchases.find { it.orderId == purchase.orderId } == null
                                    if(add)
                                        group.purchases.add(purchase)
                                }
                                else {
                                    // First purchase of the product, create a group
                                    val newGroup = PurchaseGroup(ProductType.IAP, product).apply {
                                        purchases.add(purchase)
                                    }
                                    purchasesLiveData.value?.set(product, newGroup)
                                }
                            }
                        }
                        // A purchase that is pending or unspecified is removed from each of its
                        // products' groups by orderId, so it stops counting in the is/has checks;
                        // an emptied group stays in the map.
                        Purchase.PurchaseState.UNSPECIFIED_STATE, Purchase.PurchaseState.PENDING -> {
                            // remove from the list
                            for(product in purchase.products) {
                                // Is the purchase in the product's group?
                                // If it is, remove it
                                val group = purchasesLiveData.value?.get(product)
                                if(group != null) {
                                    val exists = group.purchases.find { it.orderId == purchase.orderId }
                                    if(exists != null)
                                        group.purchases.remove(exists)
                                }
                            }
                        }

                    }
                }
            }
            // Also reached with an OK result and a null list, so observers are told even when
            // nothing changed.
            LiveDataUtils.notifyChanged(purchasesLiveData)
        }
    }
    /**
     * Scans every group, not only the one keyed by productId, so a purchase listing several
     * products counts for each of them.
     */
    fun isProductPurchased(productId: String): Boolean {
        return purchasesLiveData.value?.any { (name, group) ->
            group.purchases.any { purchase ->
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&      //i.e. paid
                        purchase.products.any{ it.equals(productId) }
            }
        } ?: false
    }

    /**
     * Builds flow parameters for a single product, setting the offer token only when one is given,
     * and starts the billing UI. onLaunched or onError runs synchronously on the caller's thread,
     * and the purchase outcome arrives later through purchaseListener.
     */
    fun launchPurchaseFlow(
        activity: Activity,
        productDetails: ProductDetails,
        offerToken: String?,
        onLaunched: () -> Unit, onError: (message:String) -> Unit)
    {
        if(iabEnabled) {
            // Retrieve a value for "productDetails" by calling queryProductDetailsAsync()
            val productDetailsParamsList =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
            offerToken?.let { productDetailsParamsList.setOfferToken(it) }
            val builtParamsList = listOf(productDetailsParamsList.build())
            val flowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(builtParamsList)
                    .build()
            val result = billingClient.launchBillingFlow(activity, flowParams)
            if(result.responseCode == BillingResponseCode.OK) onLaunched()
            else onError(getResponseMessage(result.responseCode))
        }
        else onError(getResponseMessage(BillingResponseCode.FEATURE_NOT_SUPPORTED))
    }

    /**
     * Returns at once; a new thread polls every five seconds until the client is ready, then asks
     * for INAPP purchases, and the state ends as QUERIED or ERROR_RESPONSE_NOT_OK. Without Play
     * services it stops with ERROR_NO_PLAY_SERVICES, which makes every later call return early.
     */
    fun queryPurchases() {
        if(iabEnabled) {
            // sync PBL with pay box
            if(stateLiveData.value == State.QUERYING) {
                Log.d(TAG, "+++ PBL, loadIabPurchases, querying, return")
                return
            }
            if(stateLiveData.value == State.ERROR_NO_PLAY_SERVICES) {
                Log.d(TAG, "+++ PBL, loadIabPurchases, no play services, return")
                return
            }
            // Set before the thread starts, so a quick second call already sees QUERYING and
            // returns.
            setState(State.QUERYING)
            Log.d(TAG, "+++ PBL, loadIabPurchases, run")
            Thread {
            while(true) {
                if(billingClient.isReady) {
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams
                            .newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    ) { result, list ->
                        if(result.responseCode == 0)
                            processPurchases(result, list)
                        val state = if(result.responseCode == 0) State.QUERIED else State.ERROR_RESPONSE_NOT_OK
                        Log.d(
                            TAG,
                            "+++ PBL, loadIabPurchases, set=${state}"
                        )
                        setState(state)
                    }
                    // The query itself is asynchronous; breaking here ends the polling thread
                    // without waiting for its answer.
                    break
                }
                else if(playServicesAvailable) {
                    // The loop has no limit, so it keeps polling as long as the client never
                    // becomes ready.
                    try { Thread.sleep(5000) }  // as no waiting callback from billing client
                    catch(x: Exception) { }
                }
                else {  // no services
                    Log.d(TAG, "+++ PBL, loadIabPurchases, set=no play services")
                    setState(State.ERROR_NO_PLAY_SERVICES)
                    break
                }
            }
            }.start()
        }
        else Log.d(TAG, "+++ PBL, loadIabPurchases, don't support IAB, return")
    }

    private fun onAcknowledged(it: BillingResult) {
        Log.d(TAG, "+++ PBL, acknowledge result code: ${it.responseCode}")
    }

    /**
     * Looks up INAPP details for the given ids once the client is ready, and reports on the
     * caller's looper through handler. The returned LiveData is a cancel flag: setting it to true
     * stops the polling loop and suppresses callbacks that have not yet been posted. Must be
     * called on a thread with a Looper, because Looper.myLooper()!! throws otherwise.
     */
    fun queryProductDetails(
        products: List<String>,
        onQueried: (productDetailsList: MutableList<ProductDetails>) -> Unit,
        onError: (message:String) -> Unit
            ): MutableLiveData<Boolean> {
        val cancel = MutableLiveData<Boolean>()
        val handler = Handler(Looper.myLooper()!!)
        val thread = Thread(Runnable {
            while(true) {
                // Checked on every pass, so a cancel takes effect within one five-second sleep.
                if(cancel.value == true)
                    break
                if(billingClient.isReady) {
                    val params =
                        QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                products.map { QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(it)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                                }
                            )
                            .build()
                    billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
                        if(cancel.value != true) {
                            handler.post {
                                if(billingResult.responseCode == 0)
                                    onQueried(productDetailsList)
                                else
                                    onError(getResponseMessage(billingResult.responseCode))
                            }
                        }
                    }
                    break
                }
                else {
                    try {
                        if(playServicesAvailable) {
                            Thread.sleep(5000) // wait for billing client connected
                        }
                        else {
                            // Without Play services the wait would never end, so it reports
                            // SERVICE_UNAVAILABLE once and stops.
                            if(cancel.value != true) {
                                handler.post {
                                    onError(getResponseMessage(BillingResponseCode.SERVICE_UNAVAILABLE))
                                }
                            }
                            break
                        }
                    }
                    catch(x: Exception) { }
                }
            }
        })
        // When IAB is off the thread never starts, and onError runs synchronously before the
        // cancel flag is returned.
        if(iabEnabled)
            thread.start()
        else onError(getResponseMessage(BillingResponseCode.FEATURE_NOT_SUPPORTED))
        return cancel
    }

    /**
     * Adds ms to the reward expiry. A reward valid until 18:00 today plus 7200000 ms lasts until
     * 20:00. An expiry from an earlier day is first moved to today's 00:00, so 86400000 ms then
     * lasts until next midnight.
     */
    fun grantTimedReward(ms: Long) {
        val midnight = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // extend the current reward, or start from today's midnight if it has run out
        var time = rewardUntil
        if(time < midnight.timeInMillis)
            time = midnight.timeInMillis
        time += ms
        // Persisted before the group is installed, so restoreRewardState can rebuild the reward
        // after a restart; nothing is written when prefs is null.
        prefs?.let { with(it.edit()) { this?.putLong(REWARD_UNTIL_PREF, time)?.apply() } }
        grantReward(time, true)
    }
    /**
     * Replaces the reward entry with a REWARDED group holding one Purchase whose state always
     * reports PURCHASED and whose second constructor argument is the expiry time, then schedules
     * its removal. Notifying is optional because restoreRewardState sends its own notification.
     */
    private fun grantReward(time: Long, isNotify: Boolean = false) {
        val group = PurchaseGroup(
            ProductType.REWARDED,
            REWARD_PRODUCT_ID).apply {
            // stand-in purchase for the reward, carrying its expiry time as signature
            val purchase = object: Purchase("{}", time.toString()) {
                override fun getPurchaseState(): Int { return Purchase.PurchaseState.PURCHASED }
            }
            purchases.add(purchase)
        }
        purchasesLiveData.value?.put(group.product, group)
        if(isNotify) {
            LiveDataUtils.notifyChanged(purchasesLiveData)
        }
        scheduleRewardExpiry(time)
    }

    /**
     * Stored expiry in epoch milliseconds. With no stored value, or before init, it returns the
     * current time, and since that is never before midnight, a first grant counts from now.
     */
    val rewardUntil get() = prefs?.getLong(REWARD_UNTIL_PREF,
    Calendar.getInstance().timeInMillis) ?: Calendar.getInstance().timeInMillis

    /**
     * Only REWARDED groups count, so bought products do not make this true.
     */
    fun hasRewardedPurchase(): Boolean {
        return purchasesLiveData.value?.any { (name, group) ->
            group.type == ProductType.REWARDED &&
            group.purchases.any {
                it.purchaseState == Purchase.PurchaseState.PURCHASED }
        } ?: false
    }

    /**
     * Counts every group, the reward entry included.
     */
    fun hasAnyPurchase(): Boolean {
        return purchasesLiveData.value?.any { (name, group) ->
            group.purchases.any {
                it.purchaseState == Purchase.PurchaseState.PURCHASED }
            } ?: false
    }

    /**
     * Acts only when context is a BaseApplication whose main process name matches the current
     * process. In any other process nothing is set, billingClient stays unassigned, and a later
     * call may try again. Once context is stored, further calls do nothing. prefs is set before
     * restoreRewardState, which reads the stored expiry through it. Must run on a thread with a
     * Looper for the reconnect handler.
     */
    fun init(context: Context, useTimedReward: Boolean = false, supportIab: Boolean = true) {
        if(this.context == null) {
            iabEnabled = supportIab
            val currentProcessName = FileUtils.getCurrentProcessName()
            if (context is BaseApplication && context.getMainProcessName() == currentProcessName) {
                Log.d(TAG, "+++ PBL, init, process=${currentProcessName}")
                this.context = context
                prefs = PreferenceManager.getDefaultSharedPreferences(context)
                playServicesAvailable = checkPlayServices(context)
                if(useTimedReward) {
                    restoreRewardState()
                }

                // Pending purchases are allowed, and processPurchases keeps them out of the map
                // until they turn PURCHASED.
                billingClient =
                    BillingClient.newBuilder(context)
                        .setListener(purchaseListener)
                        .enablePendingPurchases()
                        .build()

                if(supportIab) {
                    // The success callback is empty; readiness is seen elsewhere by polling
                    // billingClient.isReady.
                    connect(
                        Handler(Looper.myLooper()!!)
                        , success = { _, _ ->

                        })
                }
            } else {
                Log.d(TAG, "+++ PBL, init, ignored process=${currentProcessName}")
            }
        }
    }

    /**
     * Reinstalls the reward only if its stored expiry is still in the future; otherwise it makes
     * sure no reward entry is left. Observers are notified in both cases.
     */
    private fun restoreRewardState() {
        val now = Calendar.getInstance().timeInMillis
        val time = prefs?.getLong(REWARD_UNTIL_PREF, now) ?: now
        if(time > now) {
            grantReward(time)
        }
        else {
            purchasesLiveData.value?.remove(REWARD_PRODUCT_ID)
        }
        LiveDataUtils.notifyChanged(purchasesLiveData)
    }

    /**
     * Skips unchanged values and uses postValue off the main thread, since setValue is allowed
     * only there. A posted value lands later, so stateLiveData.value can still show the old state
     * right after this call.
     */
    private fun setState(state: State) {
        if(stateLiveData.value != state) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                stateLiveData.postValue(state)
            }
            else stateLiveData.setValue(state)
        }
    }

    /**
     * Starts the billing connection and passes each setup result to success. If the client is
     * still not ready and the code is one of the listed ones, it retries through handler after 10
     * seconds, and it keeps doing so while that repeats. Other codes end the retries, and
     * onBillingServiceDisconnected does nothing.
     */
    private fun connect(handler: Handler, success: (Boolean, String)->Unit) {
        if(iabEnabled) {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    success(
                        billingResult.responseCode == 0,
                        getResponseMessage(billingResult.responseCode)
                    )
                    if (!billingClient.isReady) {
                        when (billingResult.responseCode) {
                            -1, 6, 2, 3 -> {
                                // try to reconnect
                                handler.postDelayed({
                                    connect(
                                        handler,
                                        success
                                    )
                                }, (10 * 1000).toLong())
                            }
                            else -> {
                            }
                        }
                    }
                }
                override fun onBillingServiceDisconnected() { }
            })
        }
    }
    /**
     * Maps a response code to a localized string, with unknown codes falling back to the generic
     * error text. Returns an empty string when no context is stored or the lookup throws, so
     * callers always get a non-null message.
     */
    private fun getResponseMessage(resultCode: Int): String {
        return try {
            context?.getString(when(resultCode) {
                BillingResponseCode.SERVICE_TIMEOUT       -> R.string.billing_result_service_timeout
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> R.string.billing_result_feature_not_supported
                BillingResponseCode.SERVICE_DISCONNECTED  -> R.string.billing_result_service_disconnected
                BillingResponseCode.OK                    -> R.string.billing_result_ok
                BillingResponseCode.USER_CANCELED         -> R.string.billing_result_user_canceled
                BillingResponseCode.SERVICE_UNAVAILABLE   -> R.string.billing_result_service_unavailable
                BillingResponseCode.BILLING_UNAVAILABLE   -> R.string.billing_result_billing_unavailable
                BillingResponseCode.ITEM_UNAVAILABLE      -> R.string.billing_result_item_unavailable     // Requested product is not available for purchase
                BillingResponseCode.DEVELOPER_ERROR       -> R.string.billing_result_error
                BillingResponseCode.ERROR                 -> R.string.billing_result_error
                BillingResponseCode.ITEM_ALREADY_OWNED    -> R.string.billing_result_item_already_owned
                BillingResponseCode.ITEM_NOT_OWNED        -> R.string.billing_result_item_not_owned        // Requested action on the item failed since it is not owned by the user
                else -> R.string.billing_result_error
            }) ?: ""
        }
        catch (x: Exception) { "" }
    }
    /**
     * Treats Play services as available when they are present, updating, needing an update or
     * disabled, so polling keeps waiting in those states. Any other status makes queryPurchases
     * and queryProductDetails stop at once.
     */
    private fun checkPlayServices(context: Context): Boolean {
        val status = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context)
        return if(status != ConnectionResult.SUCCESS &&
            status != ConnectionResult.SERVICE_UPDATING &&
            status != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED &&
            status != ConnectionResult.SERVICE_DISABLED)
                 false  /* no services */
                  else true
    }
}
