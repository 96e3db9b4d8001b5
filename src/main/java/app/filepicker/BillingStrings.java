package app.filepicker;

import net.garnovan.android.sshserver.R;

/**
 * The texts of the purchase dialog, the billing results, the permission dialog and the picker.
 */
public final class BillingStrings {
    public static final int STR_BILLING_RESULT_BILLING_UNAVAILABLE = R.string.billing_result_billing_unavailable;
    public static final int STR_BILLING_RESULT_ERROR = R.string.billing_result_error;
    public static final int STR_BILLING_RESULT_FEATURE_NOT_SUPPORTED = R.string.billing_result_feature_not_supported;
    public static final int STR_BILLING_RESULT_ITEM_ALREADY_OWNED = R.string.billing_result_item_already_owned;
    public static final int STR_BILLING_RESULT_ITEM_NOT_OWNED = R.string.billing_result_item_not_owned;
    public static final int STR_BILLING_RESULT_ITEM_UNAVAILABLE = R.string.billing_result_item_unavailable;
    public static final int STR_BILLING_RESULT_OK = R.string.billing_result_ok;
    public static final int STR_BILLING_RESULT_SERVICE_DISCONNECTED = R.string.billing_result_service_disconnected;
    public static final int STR_BILLING_RESULT_SERVICE_TIMEOUT = R.string.billing_result_service_timeout;
    public static final int STR_BILLING_RESULT_SERVICE_UNAVAILABLE = R.string.billing_result_service_unavailable;
    public static final int STR_BILLING_RESULT_USER_CANCELED = R.string.billing_result_user_canceled;
    public static final int ad_unavailable = R.string.ad_unavailable;
    public static final int filePickerTitle = R.string.file_picker_title;
    public static final int loading = R.string.loading;
    public static final int no_products = R.string.no_products;
    public static final int permissionDeniedTitle = R.string.permission_denied_title;
    public static final int progressMessage = R.string.loading;
    public static final int purchased = R.string.purchased;
    public static final int query_error = R.string.query_error;
    public static final int reward_failed = R.string.reward_failed;
    public static final int watch_ad = R.string.watch_ad;

    private BillingStrings() {
    }
}
