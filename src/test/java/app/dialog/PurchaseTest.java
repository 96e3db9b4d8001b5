/*
 * Drives the purchase dialog, the rewarded-ad button, the banner and the ad waterfall on
 * MainActivity under Robolectric. Tests set static product lists, purchases and a response code on
 * BillingClient, and ad fill through MobileAds.setTestFill. They then open the dialog from the
 * action_purchase view and read its views. billing is one shared BillingManager whose purchases
 * and reward end time carry across calls, so tearDown resets it along with the store and fill.
 * Billing results are not ready at once, which is why waitForBilling alternates sleeping and
 * idling before views are read.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.yandex.mobile.ads.common.MobileAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ads.admob.AdProvider;
import ads.admob.AdRewardedItem;
import ads.admob.AdWaterfall;
import iap.BillingManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import net.garnovan.android.sshserver.AppHost;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The purchase dialog, rewarded ad and banner over the billing and ad stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Taken from the factory's getInstance, so rewards granted and purchases queried here act on
     * the same manager the activity reads. That shared state is why tearDown clears its purchase
     * list.
     */
    private final BillingManager billing = BillingManager.Factory.getInstance();

    @After
    public void tearDown() {
        // Resets the static store contents, the response code and ad fill, so one test's products,
        // purchases or errors never carry into the next.
        BillingClient.storeProducts.clear();
        BillingClient.storePurchases.clear();
        BillingClient.storeResponseCode = BillingClient.BillingResponseCode.OK;
        // Clears the purchase list held in the LiveData in place rather than posting a new value.
        billing.getPurchasesLiveData().getValue().clear();
        MobileAds.setTestFill(false, 0);
    }

    private MainActivity launch() {
        AppHost.startService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void waitForBilling() throws InterruptedException {
        // Twenty rounds of 25 ms give billing replies about half a second. The main looper is
        // idled after each round so posted callbacks update the views.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            AppHost.idle();
        }
    }

    private View openDialog(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.action_purchase).performClick();
        AppHost.idle();
        waitForBilling();
        return activity.getSupportFragmentManager().findFragmentByTag(PurchaseDialogFragment.class.getName()).requireView();
    }

    private static void closeDialog(MainActivity activity) {
        ((PurchaseDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PurchaseDialogFragment.class.getName())).dismissNow();
        AppHost.idle();
    }

    /** Lets the current reward run out before now. */
    private void expireReward() throws InterruptedException {
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        midnight.set(java.util.Calendar.MILLISECOND, 0);
        // The reward is counted from the later of its current end and today's midnight. The
        // granted span is now minus 1000 ms minus that start, so the new end lands one second
        // before now. With an end three days ahead, for example, the span is about minus three
        // days.
        long from = Math.max(billing.getRewardUntil(), midnight.getTimeInMillis());
        billing.grantTimedReward(System.currentTimeMillis() - 1000 - from);
        // The pause and idle let the change reach observers such as the banner before the caller
        // checks.
        Thread.sleep(200);
        AppHost.idle();
    }

    private static String bottomBar(View dialog) {
        return ((TextView) dialog.findViewById(R.id.bottom_bar_title)).getText().toString();
    }

    @Test
    public void productsAreListedAndAnOwnedOneIsMarked() throws Exception {
        // Arguments are product id, title, description and the price text the buy button shows.
        BillingClient.storeProducts.add(new ProductDetails("remove_ads", "No ads", "Removes the banner", "1,99 €"));
        MainActivity activity = launch();
        View dialog = openDialog(activity);
        ViewGroup products = dialog.findViewById(R.id.products_container);
        assertEquals(1, products.getChildCount());
        assertEquals("No ads", ((TextView) products.getChildAt(0).findViewById(R.id.title)).getText().toString());
        Button buy = products.getChildAt(0).findViewById(R.id.button);
        assertEquals("1,99 €", buy.getText().toString());
        buy.performClick();
        // The tap does not start a purchase in this environment; the dialog reports that through a
        // toast.
        assertEquals("Purchases are not available.", ShadowToast.getTextOfLatestToast());

        // A purchase of remove_ads, marked acknowledged, is put into the store.
        BillingClient.storePurchases.add(new Purchase(
                "{\"orderId\":\"GPA.7\",\"purchaseState\":1,\"acknowledged\":true,\"productIds\":[\"remove_ads\"]}", "s"));
        // Re-querying updates the same button in the still-open dialog, so the buy reference taken
        // earlier shows the new state.
        billing.queryPurchases();
        waitForBilling();
        assertEquals("Purchased", buy.getText().toString());
        assertFalse(buy.isEnabled());
        // Owning remove_ads is enough for the activity to count as the paid version.
        assertTrue(activity.isPaidVersion());
    }

    @Test
    public void queryErrorsAndEmptyStoresAreShown() throws Exception {
        MainActivity activity = launch();
        assertEquals("No products are available.", bottomBar(openDialog(activity)));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The error code makes the next product query fail, so the second dialog shows the
        // load-failure text instead of the empty-store text.
        BillingClient.storeResponseCode = BillingClient.BillingResponseCode.ERROR;
        // Built directly with title "t", the product id array and a listener that ignores the
        // item. The "error" tag keeps it apart from the first dialog.
        PurchaseDialogFragment.createSimple("t", R.array.product_ids, null, false, null, item -> Unit.INSTANCE)
                .show(activity.getSupportFragmentManager(), "error");
        AppHost.idle();
        waitForBilling();
        assertEquals("The products could not be loaded.", bottomBar(activity.getSupportFragmentManager().findFragmentByTag("error").requireView()));
    }

    @Test
    public void aWatchedAdGrantsAnAdFreePeriodThatEnds() throws Exception {
        MainActivity activity = launch();
        assertEquals("No ad available", ((Button) openDialog(activity).findViewById(R.id.rewarded_ad_button)).getText().toString());
        // Closing and reopening without any fill leaves the button with the same no-ad label.
        closeDialog(activity);
        Button watch = openDialog(activity).findViewById(R.id.rewarded_ad_button);
        assertEquals("No ad available", watch.getText().toString());

        MobileAds.setTestFill(true, 3);
        // The tap loads an ad and shows it.
        watch.performClick();
        AppHost.idle();
        assertTrue(billing.hasRewardedPurchase());
        assertTrue(activity.isAdFree());
        // Integer division truncates, so a three-day grant read a few milliseconds later gives 2.
        // The check therefore accepts 2 or 3.
        long days = (billing.getRewardUntil() - System.currentTimeMillis()) / (24 * 3600 * 1000L);
        assertTrue("about three days: " + days, days >= 2 && days <= 3);

        // A reward that runs out before now is taken back.
        expireReward();
        assertFalse(billing.hasRewardedPurchase());
    }

    @Test
    public void theBannerShowsOnlyWhileNotAdFree() throws Exception {
        MobileAds.setTestFill(true, 1);
        MainActivity activity = launch();
        ViewGroup banner = activity.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        // A one-day reward makes the app ad-free, which hides the banner container.
        billing.grantTimedReward(24 * 3600 * 1000L);
        AppHost.idle();
        assertEquals(View.GONE, banner.getVisibility());
        // The banner comes back when the ad-free period ends.
        expireReward();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Exactly one child after the ad-free period ends means the banner is reloaded in place of
        // the old one, not added beside it.
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void theWaterfallKeepsItsOrderAndFallsThrough() {
        List<String> tried = new ArrayList<>();
        // Providers a and b fail to fill, and c and d fill.
        AdWaterfall waterfall = new AdWaterfall() {
            @Override
            public List<AdProvider> createProviders() {
                return Arrays.asList(new Provider("a", false, tried), new Provider("b", false, tried),
                        new Provider("c", true, tried), new Provider("d", true, tried));
            }
        };
        // Priority puts c then b ahead of the rest, and d is excluded. The first provider tried is
        // c, which fills, so loading stops there with one true result and a, b and d are never
        // asked.
        waterfall.setPriorityList("c, b");
        waterfall.setExcludeList("d");
        List<Object> results = new ArrayList<>();
        Activity host = Robolectric.buildActivity(Activity.class).get();
        waterfall.loadOnly(host, (loaded, data) -> {
            results.add(loaded);
            return Unit.INSTANCE;
        });
        assertEquals(Arrays.asList("c"), tried);
        assertEquals(Arrays.asList(true), results);

        // With no priority list, a and b are tried in list order. Both fail, so the callback gets
        // false once, after the earlier true in results.
        AdWaterfall failing = new AdWaterfall() {
            @Override
            public List<AdProvider> createProviders() {
                return Arrays.asList(new Provider("a", false, tried), new Provider("b", false, tried));
            }
        };
        tried.clear();
        failing.loadOnly(host, (loaded, data) -> {
            results.add(loaded);
            return Unit.INSTANCE;
        });
        assertEquals(Arrays.asList("a", "b"), tried);
        assertEquals(Arrays.asList(true, false), results);

        // An interstitial is loaded and shown, also once an SDK is ready.
        tried.clear();
        List<Object> shown = new ArrayList<>();
        // loadAndShow loads c and shows it, calling onShown once. showInterstitial then loads c
        // again and shows it, giving "c", "shown c" twice. shown stays at one entry, so only
        // loadAndShow's callback ran.
        waterfall.loadAndShow(host, (loaded, data) -> Unit.INSTANCE, () -> {
            shown.add(true);
            return Unit.INSTANCE;
        });
        waterfall.showInterstitial(host);
        assertEquals(Arrays.asList("c", "shown c", "c", "shown c"), tried);
        assertEquals(1, shown.size());

        // A rewarded ad is loaded in the same order.
        tried.clear();
        results.clear();
        // Rewarded loading follows the same priority and exclusion, stopping at c.
        waterfall.loadRewarded(host, null, loaded -> {
            results.add(loaded);
            return Unit.INSTANCE;
        });
        assertEquals(Arrays.asList("c"), tried);
        assertEquals(Arrays.asList(true), results);
    }

    /**
     * An ad network of the test: it serves an ad or fails, and notes each request and showing.
     */
    private static class Provider extends AdProvider {
        private final String name;
        private final boolean fills;
        /**
         * Shared with the test. Each load adds the provider name, and each show adds "shown " plus
         * the ad object, which is the provider's name when it filled.
         */
        private final List<String> tried;

        Provider(String name, boolean fills, List<String> tried) {
            super(-1, -1, -1, -1);
            this.name = name;
            this.fills = fills;
            this.tried = tried;
        }

        @Override
        public String getProviderName() {
            return name;
        }

        @Override
        public void loadRewarded(Activity activity, Function2<? super Boolean, Object, Unit> onLoaded) {
            tried.add(name);
            // A filling provider hands over its own name as the ad object; a failing one hands
            // over null.
            onLoaded.invoke(fills, fills ? name : null);
        }

        @Override
        public void initialize(Activity activity, Function1<? super Boolean, Unit> onResult) {
            // Always reports success at once, so the waterfall goes straight on to loading.
            onResult.invoke(true);
        }

        @Override
        public void loadBanner(Activity activity, ViewGroup group, Function0<Boolean> canShowAds, Function1<? super Boolean, Unit> onResult) {
        }

        @Override
        public void loadInterstitial(Activity activity, Function2<? super Boolean, Object, Unit> onLoaded, Function0<Unit> onShown) {
            // Interstitial loads reuse the rewarded path, so they record the same name and return
            // the same ad object. onShown is not called here.
            loadRewarded(activity, onLoaded);
        }

        @Override
        public void clearBanner(ViewGroup group) {
        }

        @Override
        public void showInterstitial(Activity activity, Object ad, Function1<? super Boolean, Unit> onResult) {
            tried.add("shown " + ad);
            onResult.invoke(true);
        }

        @Override
        public void showRewarded(Activity activity, Object ad, Function1<? super AdRewardedItem, Unit> onRewarded,
                                 Function1<? super Boolean, Unit> onResult) {
        }
    }
}
