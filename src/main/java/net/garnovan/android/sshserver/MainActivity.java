/*
 * Hosts the server's screens. onCreate builds four tabs, and selecting a tab swaps one new
 * fragment into page_container; on first creation it also shows the home page and a permission
 * dialog. Public methods start, stop or keep alive SshService through intents, open settings
 * screens and list the auto-start screens installed on the device. The banner goes through
 * updateBanner and isAdFree on every resume, on every purchase change and after a rewarded result
 * from the purchase dialog.
 */
package net.garnovan.android.sshserver;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ads.admob.AdProvider;
import ads.admob.AdWaterfall;
import ads.admob.YandexAdProvider;
import app.dialog.PurchaseDialogFragment;
import app.filepicker.PaidAppHost;
import app.home.HomeFragment;
import app.log.LogManager;
import app.log.LogFragment;
import app.util.AndroidVersion;
import iap.BillingManager;
import kotlin.Unit;
import net.garnovan.android.sshserver.fragments.AboutFragment;
import net.garnovan.android.sshserver.fragments.UsersFragment;
import net.garnovan.android.sshserver.service.SshService;
import net.garnovan.android.support.ui.permissionsetup.PermissionSetupDialog;
import permissions.PermissionSetupItem;
import permissions.PermissionSetupViewModel;
import util.DeviceUtils;

/**
 * The app's window: a toolbar, a tab per page (home, users, SFTP log, about) and, while the app
 * is not ad-free, a banner. It starts and stops the server for the pages.
 */
public class MainActivity extends PaidAppHost {

    /**
     * The phone makers' own auto-start settings screens.
     */
    private static final String[][] BOOT_SETTINGS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"},
            {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
            {"com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
    };

    private TabLayout tabs;
    /**
     * Set in onCreate; updateBanner either hides it or hands it to the waterfall, so that method
     * must not run before onCreate.
     */
    private ViewGroup adContainer;

    /**
     * Built once per activity with a single provider from createProviders; the same waterfall
     * serves the banner and is also handed to the purchase dialog.
     */
    private final AdWaterfall adWaterfall = new AdWaterfall() {
        @Override
        public List<AdProvider> createProviders() {
            return Arrays.asList(new YandexAdProvider(R.string.yandex_app_id, R.string.yandex_banner_unit_id,
                    -1, R.string.yandex_rewarded_unit_id));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        adContainer = findViewById(R.id.ad_container);

        tabs = findViewById(R.id.tabs);
        // The array's order fixes tab positions 0 to 3, which showPage's switch maps to pages, so
        // reordering it means changing that switch too.
        for (int title : new int[]{R.string.tab_home, R.string.tab_users, R.string.tab_log, R.string.tab_about}) {
            tabs.addTab(tabs.newTab().setText(title));
        }
        // The listener is added after the tabs, so selecting the first tab during addTab fires no
        // page change; the first page comes from the explicit call below.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting the current tab keeps the current page instance.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Only on first creation: after recreation the fragment manager restores the shown page
        // and the dialog, and showing the dialog again would open a second one.
        if (savedInstanceState == null) {
            showPage(0, true);
            requestPermissions();
        }

        // The permission result is only logged; with this activity as owner, the observer is
        // removed when the activity is destroyed.
        new ViewModelProvider(this).get(PermissionSetupViewModel.class).resultLiveData()
                .observe(this, granted -> LogManager.getLogger("MainActivity").debug("Permission setup finished: " + granted));
        // Any purchase change, including one made outside the dialog, reruns updateBanner while
        // the activity is at least started.
        BillingManager.Factory.getInstance().getPurchasesLiveData().observe(this, purchases -> updateBanner());
    }

    /**
     * Each call builds a new fragment, so a page loses its state on every tab switch. Example:
     * position 2 gives a fresh LogFragment. Any position outside 1 to 3 falls to the home page.
     */
    private void showPage(int position, boolean startOnLaunch) {
        Fragment page;
        switch (position) {
            case 1:
                page = new UsersFragment();
                break;
            case 2:
                page = new LogFragment();
                break;
            case 3:
                page = new AboutFragment();
                break;
            default:
                // startOnLaunch is true only from the first-creation call; tab taps pass false.
                page = HomeFragment.newInstance(startOnLaunch);
                break;
        }
        // commitNow swaps the page synchronously, so the new fragment is attached when showPage
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.page_container, page).commitNow();
    }

    /**
     * Asks for the storage access that SFTP needs (all-files access from Android 11) and, as an
     * option, for notifications.
     */
    private void requestPermissions() {
        List<PermissionSetupItem> items = new ArrayList<>();
        // From API 30 (R), storage goes through the all-files access setting, so one item carries
        // both settings actions and this package. Below it, the read and write runtime permissions
        // get separate items under the same label.
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.R)) {
            items.add(new PermissionSetupItem(Manifest.permission.MANAGE_EXTERNAL_STORAGE, getString(R.string.permission_storage),
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                    getPackageName(), false));
        } else {
            items.add(new PermissionSetupItem(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_storage),
                    null, null, null, false));
            items.add(new PermissionSetupItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_storage),
                    null, null, null, false));
        }
        // The notification permission exists only from API 33; older versions get no item for it.
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.TIRAMISU)) {
            items.add(new PermissionSetupItem(Manifest.permission.POST_NOTIFICATIONS, getString(R.string.permission_notifications),
                    null, null, null, true));
        }
        PermissionSetupDialog dialog = new PermissionSetupDialog();
        dialog.setItems(items, true);
        dialog.show(getSupportFragmentManager(), PermissionSetupDialog.class.getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the purchase item is handled here; other ids go to the superclass.
        if (item.getItemId() == R.id.action_purchase) {
            PurchaseDialogFragment.createSimple(getString(R.string.purchase_title), R.array.product_ids, null,
                    true, adWaterfall, rewardedItem -> {
                        updateBanner();
                        return Unit.INSTANCE;
                    }).show(getSupportFragmentManager(), PurchaseDialogFragment.class.getName());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The application binds at creation. If the service has gone since, getSshService is null
        // and binding again recreates it, so opening the screen brings the service back.
        MainApplication application = (MainApplication) getApplication();
        if (application.getSshService() == null) {
            application.bindSshService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on every resume catches purchase state that changed while the activity was in
        // the background.
        updateBanner();
    }

    private void updateBanner() {
        // When ad-free, the container is hidden. Otherwise the waterfall gets a lambda that reads
        // isAdFree at call time rather than a fixed value.
        if (isAdFree()) {
            adContainer.setVisibility(View.GONE);
        } else {
            adWaterfall.showBanner(this, adContainer, () -> !isAdFree(), false);
        }
    }

    /**
     * Ads are off while any product is owned or a rewarded ad-free period runs.
     */
    @Override
    public boolean isAdFree() {
        return BillingManager.Factory.getInstance().hasAnyPurchase();
    }

    /**
     * The paid version is unlocked by owning one of the app's products.
     */
    @Override
    public boolean isPaidVersion() {
        // Returns true at the first purchased id in product_ids; an empty array yields false.
        for (String product : getResources().getStringArray(R.array.product_ids)) {
            if (BillingManager.Factory.getInstance().isProductPurchased(product)) {
                return true;
            }
        }
        return false;
    }

    public boolean canShowActions() {
        return DeviceUtils.isAndroidTv(this);
    }

    /**
     * The extra's key is the event and its value is empty; QuickTileService reads such keys with
     * hasExtra.
     */
    public void startSshServer() {
        startService(new Intent(this, SshService.class).putExtra("Event.ServerStart", ""));
    }

    /**
     * Same intent shape as the start, with the stop key; a started service receives it in
     * onStartCommand.
     */
    public void stopSshServer() {
        startService(new Intent(this, SshService.class).putExtra("Event.ServerStop", ""));
    }

    /**
     * Keeps the service running in the foreground while the server runs, whether or not the app
     * is on screen.
     */
    public void startKeepAlive() {
        // The intent has no event extra, so it only starts the service. ContextCompat uses
        // startForegroundService from API 26, which obliges the service to call startForeground
        // soon after.
        ContextCompat.startForegroundService(this, new Intent(this, SshService.class));
    }

    /**
     * The stopped server no longer keeps the service started; the application's binding keeps it.
     */
    public void onServerStopped() {
        stopService(new Intent(this, SshService.class));
    }

    public void openAppSettings() {
        // Opens this app's system details page through a package URI built from the package name.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * The phone makers' auto-start settings screens that resolve on this device.
     */
    public Map<Intent, ResolveInfo> getBootLaunchIntents() {
        // LinkedHashMap keeps insertion order, so callers get the screens in BOOT_SETTINGS order.
        Map<Intent, ResolveInfo> intents = new LinkedHashMap<>();
        for (String[] component : BOOT_SETTINGS) {
            // Some rows share a package but name different activities. Each row gets its own
            // Intent key, and Intent keeps Object identity for equality, so both rows survive when
            // both resolve.
            Intent intent = new Intent().setComponent(new ComponentName(component[0], component[1]));
            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category. A row
            // whose activity is absent resolves to null and is dropped, so an empty map means none
            // were found.
            ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                intents.put(intent, info);
            }
        }
        return intents;
    }
}
