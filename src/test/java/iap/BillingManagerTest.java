/*
 * Checks that BillingManager reports a product as owned only while the purchases that
 * BillingClient.storePurchases holds include a completed one for it. Each step edits that static
 * list, re-queries through query, then asks isProductPurchased and hasAnyPurchase. Both the list
 * and the manager's live data outlive a test, so tearDown empties them.
 */
package iap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The billing of the running app, over the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /**
     * getInstance gives one shared manager, so its live data keeps purchases between tests unless
     * tearDown clears them.
     */
    private final BillingManager billing = BillingManager.Factory.getInstance();

    @After
    public void tearDown() {
        BillingClient.storePurchases.clear();
        billing.getPurchasesLiveData().getValue().clear();
    }

    /**
     * The query's result arrives later. About two seconds of 20 ms sleeps, each followed by a main
     * looper idle, give the result time to be posted and handled.
     */
    private void query() throws InterruptedException {
        billing.queryPurchases();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void unpaidUntilTheStoreHasAPurchase() throws Exception {
        query();
        assertFalse(billing.isProductPurchased("remove_ads"));
        assertFalse(billing.hasAnyPurchase());

        // purchaseState 1 with acknowledged true for remove_ads is what the test takes as owned.
        // Other product IDs, such as other, must stay unowned.
        BillingClient.storePurchases.add(new Purchase(
                "{\"orderId\":\"GPA.1\",\"purchaseToken\":\"t\",\"purchaseState\":1,\"acknowledged\":true,\"productIds\":[\"remove_ads\"]}",
                "signature"));
        query();
        assertTrue(billing.isProductPurchased("remove_ads"));
        assertTrue(billing.hasAnyPurchase());
        assertFalse(billing.isProductPurchased("other"));

        // The same order turned pending is no longer owned.
        BillingClient.storePurchases.set(0, new Purchase(
                "{\"orderId\":\"GPA.1\",\"purchaseState\":2,\"productIds\":[\"remove_ads\"]}", "signature"));
        query();
        assertFalse(billing.isProductPurchased("remove_ads"));
        assertFalse(billing.hasAnyPurchase());
    }
}
