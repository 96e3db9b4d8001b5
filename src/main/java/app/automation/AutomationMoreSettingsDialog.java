/*
 * Presents a bottom sheet of automation and appearance settings. Each switch and spinner is loaded
 * from PersistentUriStore when the view is built and writes back when the user changes it.
 * onCreateView must set hostActivity before the init helpers run, because they use it for
 * permission checks, adapters, dialogs and the boot-intent lookup. The Wi-Fi switch is the
 * exception to writing back at once: on newer Android it waits for a location permission, and
 * either the permission callback or a forced switch reset decides what is stored. Two spinners map
 * displayed labels back to a stored host-key filename and a stored night-mode ordinal.
 */
package app.automation;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.filepicker.PaidAppHost;
import app.model.SpinnerItem;
import app.theme.ThemeManager.NightMode;
import app.storage.AppUtils;
import app.ui.NightModeAdapter;
import app.ui.NightModeStringAdapter;
import app.wifi.WifiDetectionSetupFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.PrefKeys;
import net.garnovan.android.sshserver.R;

import app.util.AndroidVersion;
import app.util.PersistentUriStore;

/**
 * Extends BaseSheetDialog but keeps its own hostActivity, which is assigned in onCreateView rather
 * than onCreate.
 */
public class AutomationMoreSettingsDialog extends BaseSheetDialog {

    PaidAppHost hostActivity;
    /**
     * Last toast shown, kept so showToastMessage can cancel it before showing the next one; it is
     * null until the first toast.
     */
    private Toast toast;
    /**
     * Registered in initWifiDetectedSwitch during onCreateView, which runs before the fragment is
     * started, as registerForActivityResult requires.
     */
    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Night-mode entries in display order; the spinner adapter reads this list, so index i here is
     * spinner position i.
     */
    private final List<SpinnerItem> nightModeOptions = new ArrayList<>();

    private void closeDialog(View view) {
        dismiss();
    }

    /**
     * Each switch listener persists the checked state directly under a fixed key; the signature
     * matches OnCheckedChangeListener so it can be passed as a method reference.
     */
    private void setStartOnPowerConnected(CompoundButton buttonView, boolean isChecked) {
        PersistentUriStore.putBoolean(getContext(), "garnovan.sshserver.StartOnPowerConnected", isChecked);
    }

    /**
     * Bound to the stop-on-power-disconnected switch, which reads its state back from the same
     * StartOnPowerDisconnected key in onCreateView.
     */
    private void setStartOnPowerDisconnected(CompoundButton buttonView, boolean isChecked) {
        PersistentUriStore.putBoolean(getContext(), "garnovan.sshserver.StartOnPowerDisconnected", isChecked);
    }

    private void setStartOnAppStarts(CompoundButton buttonView, boolean isChecked) {
        PersistentUriStore.putBoolean(getContext(), "garnovan.sshserver.StartOnAppStarts", isChecked);
    }

    /**
     * Positive-button handler of the power-restrictions dialog. With exactly one launch intent it
     * starts that activity directly, and with two or more it lets the user choose in
     * OpenIntentsDialog. With none it does nothing, but initBootSwitch hides the button that leads
     * here when the map is empty.
     */
    private void launchBootApp(DialogInterface dialogInterface, int i) {
        final Map<Intent, ResolveInfo> launchableIntents = ((MainActivity) hostActivity).getBootLaunchIntents();
        if (launchableIntents.size() == 1) {
            startActivity(launchableIntents.keySet().iterator().next());
        } else if (launchableIntents.size() > 1) {
            OpenIntentsDialog.newInstance(getString(R.string.setting_automatically_start_on_boot), launchableIntents).show(getChildFragmentManager(), OpenIntentsDialog.class.getName());
        }
    }

    /**
     * OK continues to launchBootApp; Cancel has a null listener, so it only closes the dialog.
     */
    private void showPowerRestrictionsDialog(View view) {
        createTwoButtonDialog(R.string.app_name, getString(R.string.msg_power_management_restrictions), android.R.string.ok, this::launchBootApp, android.R.string.cancel, null);
    }

    private void setStartOnBoot(CompoundButton buttonView, boolean isChecked) {
        PersistentUriStore.putBoolean(getContext(), "garnovan.sshserver.StartOnBoot", isChecked);
    }

    private void setStartOnHotspotStarted(CompoundButton buttonView, boolean isChecked) {
        PersistentUriStore.putBoolean(getContext(), "garnovan.sshserver.StartOnHotspotStarted", isChecked);
    }

    private void setStopOnHotspotStopped(CompoundButton buttonView, boolean isChecked) {
        PersistentUriStore.putBoolean(getContext(), "garnovan.sshserver.StopOnHotspotStopped", isChecked);
    }

    /**
     * Both this method and the next forward to the host's app-settings screen; there are two
     * because Snackbar actions take a View listener and dialog buttons take a DialogInterface
     * listener.
     */
    private void openAppSettingsFromSnackbar(View view1) {
        ((MainActivity) hostActivity).openAppSettings();
    }

    private void openAppSettingsFromDialog(DialogInterface dialogInterface, int i) {
        ((MainActivity) hostActivity).openAppSettings();
    }

    /**
     * Unchecking always stores false. Checking stores true at once below API 28, or when the
     * location permission is already granted. Otherwise nothing is stored yet: either the
     * permission is requested and onLocationPermissionResult decides, or the rationale message is
     * shown and the switch is forced off.
     */
    private void onWifiDetectedToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (AndroidVersion.isAtLeast(Build.VERSION_CODES.P)) {
                // API 29 and later need fine location and API 28 needs coarse; for example, on API
                // 28 only ACCESS_COARSE_LOCATION is checked and requested.
                final String locationPermission = AndroidVersion.isAtLeast(Build.VERSION_CODES.Q)
                        ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
                if (ContextCompat.checkSelfPermission(hostActivity, locationPermission) == PackageManager.PERMISSION_GRANTED) {
                    PersistentUriStore.putBoolean(getContext(), PrefKeys.START_ON_WIFI_DETECTED, true);
                } else {
                    if (shouldShowRequestPermissionRationale(locationPermission)) {
                        final View rootView = getView();
                        // A snackbar needs a root view to attach to. Without one, or on the paid
                        // version, a dialog is used instead, and its OK button opens app settings.
                        if (rootView != null && !hostActivity.isPaidVersion()) {
                            Snackbar snackbar = Snackbar.make(rootView, R.string.msg_never_ask_access_coarse_location_permission, Snackbar.LENGTH_LONG);
                            snackbar.setAction(R.string.msg_default_open_application_settings, this::openAppSettingsFromSnackbar);
                            snackbar.show();
                        } else {
                            showMessageDialog(R.string.app_name, R.string.msg_never_ask_access_coarse_location_permission, this::openAppSettingsFromDialog);
                        }
                        // Turning the switch off runs this listener again with isChecked false,
                        // which stores false, so the stored value matches the switch.
                        buttonView.setChecked(false);
                    } else {
                        // The stored value stays untouched until the permission result arrives.
                        permissionLauncher.launch(locationPermission);
                    }
                }
            } else {
                PersistentUriStore.putBoolean(getContext(), PrefKeys.START_ON_WIFI_DETECTED, true);
            }
        } else {
            PersistentUriStore.putBoolean(getContext(), PrefKeys.START_ON_WIFI_DETECTED, false);
        }
    }

    /**
     * Only a grant stores true. A denial shows a toast and turns the switch back off, which stores
     * false.
     */
    private void onLocationPermissionResult(Boolean result) {
        if (result) {
            PersistentUriStore.putBoolean(getContext(), PrefKeys.START_ON_WIFI_DETECTED, true);
        } else {
            showToastResource(R.string.msg_request_access_coarse_location_permission, Toast.LENGTH_LONG);
            ((CompoundButton) requireView().findViewById(R.id.sw_auto_start_on_wifi_detected)).setChecked(false);
        }
    }

    /**
     * Picks the help text by platform level. The P test comes first, so a device that passes it
     * never gets the Q text. For example, API 29 fails the P test, passes the Q test and gets the
     * Q text, while API 30 and later keep the default R text.
     */
    private void showWifiHelp(View view) {
        int msgId = R.string.auto_start_on_wifi_help_r;
        final boolean isAndroid9 = AndroidVersion.isAtMost(Build.VERSION_CODES.P);
        final boolean isAndroid10 = AndroidVersion.isAtMost(Build.VERSION_CODES.Q);
        if (isAndroid9) {
            msgId = R.string.auto_start_on_wifi_help_p;
        } else if (isAndroid10) {
            msgId = R.string.auto_start_on_wifi_help_q;
        }
        showMessageDialog(R.string.app_name, msgId, null);
    }

    /**
     * Shown in the child fragment manager, so the setup guide belongs to this sheet.
     */
    private void showAutoStartInfo(View view) {
        new WifiDetectionSetupFragment().show(getChildFragmentManager(), WifiDetectionSetupFragment.class.getName());
    }

    /**
     * Shown in the activity's fragment manager rather than the child one, so the guide stays up
     * after this sheet is dismissed on the next line.
     */
    private void showBatteryOptimizationDialog(View view) {
        new KeepServerRunningDialog().show(hostActivity.getSupportFragmentManager(), KeepServerRunningDialog.class.getName());
        dismiss();
    }

    private void showHostKeyHelp(View view) {
        showMessageDialog(R.string.app_name, R.string.msg_host_key_help, null);
    }

    private void initAppStartSwitch(View view) {
        SwitchMaterial switchOnBoot = view.findViewById(R.id.sw_auto_start_on_app_start);
        // setChecked runs before the listener is attached, so loading the stored value does not
        // trigger a write; the other switch initialisers and the power switches keep the same
        // order.
        switchOnBoot.setChecked(PersistentUriStore.getBoolean(getContext(), "garnovan.sshserver.StartOnAppStarts"));
        switchOnBoot.setOnCheckedChangeListener(this::setStartOnAppStarts);
    }

    private void initBootSwitch(View view) {
        AppCompatImageButton buttonBoot = view.findViewById(R.id.ib_auto_start_on_boot);
        buttonBoot.setOnClickListener(this::showPowerRestrictionsDialog);
        // The info button is visible only when at least one boot launch intent exists, so
        // launchBootApp is normally reached with a non-empty map.
        buttonBoot.setVisibility(((MainActivity) hostActivity).getBootLaunchIntents().isEmpty() ? View.GONE : View.VISIBLE);
        SwitchMaterial switchOnBoot = view.findViewById(R.id.sw_auto_start_on_boot);
        switchOnBoot.setChecked(PersistentUriStore.getBoolean(getContext(), "garnovan.sshserver.StartOnBoot"));
        switchOnBoot.setOnCheckedChangeListener(this::setStartOnBoot);
    }

    private void initHotspotSwitches(View view) {
        SwitchMaterial switchOnBoot = view.findViewById(R.id.sw_auto_start_on_hotspot_started);
        switchOnBoot.setChecked(PersistentUriStore.getBoolean(getContext(), "garnovan.sshserver.StartOnHotspotStarted"));
        switchOnBoot.setOnCheckedChangeListener(this::setStartOnHotspotStarted);
        SwitchMaterial switchOnHotspotStopped = view.findViewById(R.id.sw_auto_start_on_hotspot_stopped);
        switchOnHotspotStopped.setChecked(PersistentUriStore.getBoolean(getContext(), "garnovan.sshserver.StopOnHotspotStopped"));
        switchOnHotspotStopped.setOnCheckedChangeListener(this::setStopOnHotspotStopped);
    }

    private void initWifiDetectedSwitch(View view) {
        final View wifiHelpButton = view.findViewById(R.id.iv_auto_start_on_wifi_help);
        wifiHelpButton.setOnClickListener(this::showWifiHelp);
        if (AndroidVersion.isBelow(Build.VERSION_CODES.O)) {
            wifiHelpButton.setVisibility(View.GONE);
        }
        AppCompatImageButton buttonWifiDetected = view.findViewById(R.id.ib_auto_start_on_wifi_detected);
        buttonWifiDetected.setOnClickListener(this::showAutoStartInfo);
        SwitchMaterial switchWifiDetected = view.findViewById(R.id.sw_auto_start_on_wifi_detected);
        switchWifiDetected.setChecked(PersistentUriStore.getBoolean(getContext(), PrefKeys.START_ON_WIFI_DETECTED));
        switchWifiDetected.setOnCheckedChangeListener(this::onWifiDetectedToggled);
        // onLocationPermissionResult finds the Wi-Fi switch by id through requireView when the
        // answer comes back.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                this::onLocationPermissionResult);
    }

    /**
     * The warning row is visible only on API 30 and later while the app is not exempt from battery
     * optimisation; below API 30, or once exempt, it is hidden. The exemption is checked against a
     * hard-coded package name.
     */
    private void initBatteryOptimization(View view) {
        boolean showKeepAliveInfo = false;
        PowerManager pm = (PowerManager) view.getContext().getSystemService(Context.POWER_SERVICE);
        if (AndroidVersion.isBelow(Build.VERSION_CODES.R)) {
            showKeepAliveInfo = true;
        } else {
            if (pm.isIgnoringBatteryOptimizations("net.garnovan.android.sshserver")) {
                showKeepAliveInfo = true;
            }
        }
        view.findViewById(R.id.ll_android_12_battery_optimization).setVisibility(showKeepAliveInfo ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.iv_android_12_battery_optimization).setOnClickListener(this::showBatteryOptimizationDialog);
    }

    /**
     * Entries are (filename, label) pairs. The adapter shows only the labels, and a selection
     * finds its label in the pairs and stores the filename of the first match. With nothing
     * stored, the ECDSA-256 file is the default.
     */
    private void initHostKeySpinner(View view) {
        view.findViewById(R.id.iv_host_key_help).setOnClickListener(this::showHostKeyHelp);
        final String pref = PersistentUriStore.getString(requireContext(), "garnovan.sshserver.HostKeyFilename", "ecdsa256_key.pem");
        // The ECDSA-384 key is only offered while it is the selected one.
        final List<Pair<String, String>> adapterValues = new ArrayList<>();
        adapterValues.add(new Pair<>("sshdserver_ca_cert.pub", getString(R.string.host_key_rsa)));
        adapterValues.add(new Pair<>("ecdsa256_key.pem", getString(R.string.host_key_ecdsa256)));
        if ("ecdsa384_key_fix.pem".equals(pref)) {
            adapterValues.add(new Pair<>("ecdsa384_key_fix.pem", getString(R.string.host_key_ecdsa384)));
        }
        final List<String> hostKeys = new ArrayList<>();
        for (Pair<String, String> pairs : adapterValues) {
            hostKeys.add(pairs.second);
        }
        final Spinner sHostKey = view.findViewById(R.id.spinner_host_key);
        final NightModeStringAdapter adapter = new NightModeStringAdapter(hostActivity, hostKeys);
        sHostKey.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String hostKeyTag = adapter.getItem(position);
                if (hostKeyTag != null) {
                    for (Pair<String, String> item : adapterValues) {
                        if (item.second.equals(hostKeyTag)) {
                            PersistentUriStore.putString(requireContext(), "garnovan.sshserver.HostKeyFilename", item.first);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /* no-op */
            }
        });
        sHostKey.setAdapter(adapter);
        // find the match item
        for (int i = 0; i < adapterValues.size(); i++) {
            Pair<String, String> item = adapterValues.get(i);
            if (item.first.equals(pref)) {
                sHostKey.setSelection(i);
                break;
            }
        }
    }

    /**
     * Each option pairs a label, the app's NightMode value and the matching AppCompatDelegate
     * constant. The NightMode is what gets stored and compared; the constant is what gets applied.
     */
    private void initNightModeSpinner(View view) {
        nightModeOptions.add(new SpinnerItem(getString(R.string.night_mode_follow_system), NightMode.FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        nightModeOptions.add(new SpinnerItem(getString(R.string.night_mode_auto_battery), NightMode.AUTO_BATTERY, AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY));
        nightModeOptions.add(new SpinnerItem(getString(R.string.night_mode_not_night), NightMode.NOT_NIGHT, AppCompatDelegate.MODE_NIGHT_NO));
        nightModeOptions.add(new SpinnerItem(getString(R.string.night_mode_night), NightMode.NIGHT, AppCompatDelegate.MODE_NIGHT_YES));

        final Spinner sNightMode = view.findViewById(R.id.spinner_night_mode);
        final NightModeAdapter adapter = new NightModeAdapter(hostActivity, nightModeOptions);
        sNightMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final SpinnerItem nightOption = adapter.getItem(position);
                if (nightOption != null) {
                    // Storing the ordinal makes the order of the NightMode constants part of the
                    // saved value. setDefaultNightMode applies the mode app-wide at once, which
                    // can recreate running activities.
                    PersistentUriStore.putInt(requireContext(), "Pref.NightMode", nightOption.mode.ordinal());
                    AppCompatDelegate.setDefaultNightMode(nightOption.nightMode);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /* no-op */
            }
        });
        sNightMode.setAdapter(adapter);
        // find the match item
        final NightMode nightModeConfig = AppUtils.getNightMode(getContext());
        // For example, a configured NIGHT matches the fourth entry and selects position 3; a mode
        // that matches no entry sets no selection.
        for (int i = 0; i < nightModeOptions.size(); i++) {
            SpinnerItem item = nightModeOptions.get(i);
            if (item.mode == nightModeConfig) {
                sNightMode.setSelection(i);
                break;
            }
        }
    }

    /**
     * Resolves the message text and shows a one-button dialog; with a null listener, OK simply
     * closes it.
     */
    public AlertDialog showMessageDialog(@StringRes int titleId, @StringRes int messageId, DialogInterface.OnClickListener listener) {
        return createOneButtonDialog(titleId, getString(messageId), listener);
    }

    public AlertDialog createTwoButtonDialog(@StringRes int titleId, String message, @StringRes int positiveButtonTextId,
                                             DialogInterface.OnClickListener listenerPositive, @StringRes int negativeButtonTextId, DialogInterface.OnClickListener listenerNegative) {
        return new AlertDialog.Builder(hostActivity)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(positiveButtonTextId, listenerPositive)
                .setNegativeButton(negativeButtonTextId, listenerNegative)
                .show();
    }

    public AlertDialog createOneButtonDialog(@StringRes int titleId, String message, DialogInterface.OnClickListener listenerPositive) {
        return new AlertDialog.Builder(hostActivity)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listenerPositive)
                .show();
    }

    protected void showToastResource(@StringRes int resId, int duration) {
        showToastMessage(hostActivity.getString(resId), duration);
    }

    /**
     * Cancelling any toast still on screen makes a new message replace the old one instead of
     * queuing behind it.
     */
    protected void showToastMessage(String message, int duration) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(hostActivity, message, duration);
        toast.show();
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public AutomationMoreSettingsDialog() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_automation_more_settings, container, false);
        // Must be assigned before the init calls below, all of which use hostActivity; the cast
        // expects the host activity to implement PaidAppHost.
        hostActivity = (PaidAppHost) getActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setSubtitle(R.string.setting_automation_more_settings);
        if (hostActivity.isPaidVersion()) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(this::closeDialog);
        }

        initBatteryOptimization(view);

        initWifiDetectedSwitch(view);
        initHotspotSwitches(view);

        initAppStartSwitch(view);
        initBootSwitch(view);
        initNightModeSpinner(view);
        initHostKeySpinner(view);

        SwitchMaterial swStartOnPowerConnected = view.findViewById(R.id.sw_auto_start_on_power_connected);
        swStartOnPowerConnected.setChecked(PersistentUriStore.getBoolean(getContext(), "garnovan.sshserver.StartOnPowerConnected"));
        swStartOnPowerConnected.setOnCheckedChangeListener(this::setStartOnPowerConnected);
        SwitchMaterial swAutoStopOnPowerDisconnected = view.findViewById(R.id.sw_auto_stop_on_power_disconnected);
        swAutoStopOnPowerDisconnected.setChecked(PersistentUriStore.getBoolean(getContext(), "garnovan.sshserver.StartOnPowerDisconnected"));
        swAutoStopOnPowerDisconnected.setOnCheckedChangeListener(this::setStartOnPowerDisconnected);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the sheet fully expanded rather than at its peek height, so every setting can be
        // reached without dragging; this step is skipped if the dialog is not a BottomSheetDialog.
        Dialog dialog = getDialog();
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
            BottomSheetBehavior<FrameLayout> behavior = sheetDialog.getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
