/*
 * Builds a bottom-sheet settings page with two controls that help the SSH server keep running: a
 * button that leads to the system battery-optimization exemption screen, and a switch that stores
 * a wake-lock preference and reports each change to SshService. onCreateView inflates the layout,
 * takes the host activity and PowerManager, then wires both controls. onResume refreshes the
 * battery button from the current exemption state each time the sheet returns to view, and
 * onViewCreated opens the sheet fully expanded. Alerts and toasts are shown against the host
 * activity held in activity2.
 */
package app.automation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.R;
import net.garnovan.android.sshserver.service.SshService;

import app.util.PersistentUriStore;
import app.util.AndroidVersion;

import store.InstallSourceInfo;

import appconfig.PlayStoreConfig;

import app.filepicker.PaidAppHost;

public class KeepServerRunningDialog extends BaseSheetDialog {

    /**
     * Obtained in onCreateView and queried in onResume for whether the app is exempt from battery
     * optimizations.
     */
    private PowerManager powerManager;
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next one.
     */
    private Toast toast;
    /**
     * Assigned only on Android M and newer in setupBatteryOptimization; onResume touches it only
     * under the same version check.
     */
    private MaterialButton batteryButton;

    /**
     * Host activity cast in onCreateView; it parents alert dialogs and toasts and supplies the
     * Application used to start SshService, so it must be set before any click handler runs.
     */
    PaidAppHost activity2;

    private void onBackClick(View view) {
        dismiss();
    }

    private void onBatteryHelpClick(View view) {
        showAlert(R.string.app_name, R.string.battery_optimization_help, null);
    }

    /**
     * Non-Play-Store builds first try the direct per-package exemption request. When that was
     * skipped or no activity resolves, it falls back to the general optimization settings list and
     * shows a long toast built from msg_req_battery_optimization and the app name. If neither
     * intent resolves, the click does nothing.
     */
    private void onBatteryOptimizationClick(View dialogView, View view) {
        boolean isActivityFound = false;
        if (new PlayStoreConfig().storeType() != InstallSourceInfo.StoreType.PLAY_STORE) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:net.garnovan.android.sshserver"));
            // resolveActivity guards startActivity, which would throw if no activity could handle
            // the intent.
            if (intent.resolveActivity(dialogView.getContext().getPackageManager()) != null) {
                isActivityFound = true;
                startActivity(intent);
            }
        }
        if (!isActivityFound) {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            if (intent.resolveActivity(dialogView.getContext().getPackageManager()) != null) {
                showToast(getString(R.string.msg_req_battery_optimization, getString(R.string.app_name)), Toast.LENGTH_LONG);
                startActivity(intent);
            }
        }
    }

    private void onWakeLockHelpClick(View view) {
        showAlert(R.string.app_name, R.string.wave_lock_help, null);
    }

    /**
     * Saves the new switch state under the same key setupWakeLockSwitch reads, then starts
     * SshService with the value carried in the Event.WakeLockSettingChanged extra.
     */
    private void onWakeLockToggled(CompoundButton buttonView, boolean isChecked) {
        PersistentUriStore.putBoolean(getContext(), "garnovan.sshserver.WakeLock", isChecked);
        Intent intent = new Intent(getContext(), SshService.class);
        intent.putExtra("Event.WakeLockSettingChanged", isChecked);
        ((MainApplication) activity2.getApplication()).startService(intent);
    }

    public AlertDialog showAlert(int titleId, int messageId, DialogInterface.OnClickListener onClickListener) {
        String message = getString(messageId);
        return buildAlert(titleId, message, onClickListener);
    }

    /**
     * Builds and immediately shows the alert, returning the dialog already on screen; a null
     * listener means the OK button only closes it.
     */
    public AlertDialog buildAlert(int titleId, String message, DialogInterface.OnClickListener onClickListener) {
        return new AlertDialog.Builder(activity2)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .show();
    }

    /**
     * Cancelling the previous toast first keeps rapid repeats from queueing up, so at most one
     * toast from this sheet is visible at a time.
     */
    protected void showToast(String text, int duration) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(activity2, text, duration);
        toast.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dialog_keep_server_running, container, false);
        // The host activity must implement PaidAppHost or this cast throws ClassCastException.
        activity2 = (PaidAppHost) getActivity();

        powerManager = (PowerManager) view.getContext().getSystemService(Context.POWER_SERVICE);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setSubtitle(R.string.setting_keep_server_running);
        // The back arrow is added only when isPaidVersion() is true; otherwise the toolbar has no
        // navigation.
        if (activity2.isPaidVersion()) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(this::onBackClick);
        }

        setupBatteryOptimization(view);
        setupWakeLockSwitch(view);

        return view;
    }

    private void setupBatteryOptimization(View view) {
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.M)) {
            // setup battery optimization help icon
            AppCompatImageButton batteryHelpButton = view.findViewById(R.id.iv_battery_optimization);
            batteryHelpButton.setOnClickListener(this::onBatteryHelpClick);

            // setup battery optimization button
            batteryButton = view.findViewById(R.id.button_battery_optimization);
            batteryButton.setOnClickListener(v -> onBatteryOptimizationClick(view, v));
        } else {
            // Below M there is no per-app battery-optimization exemption API, so the whole row is
            // hidden and batteryButton stays null.
            view.findViewById(R.id.ll_battery_optimization).setVisibility(View.GONE);
        }
    }

    private void setupWakeLockSwitch(View view) {
        // setup wave lock help icon
        View waveLockHelpButton = view.findViewById(R.id.iv_wave_lock_help);
        waveLockHelpButton.setOnClickListener(this::onWakeLockHelpClick);

        // setup wave lock switch
        SwitchMaterial waveLockSwitch = view.findViewById(R.id.sw_wake_lock);
        boolean isWaveLockEnabled = PersistentUriStore.getBoolean(getContext(), "garnovan.sshserver.WakeLock", false);
        waveLockSwitch.setChecked(isWaveLockEnabled);
        waveLockSwitch.setOnCheckedChangeListener(this::onWakeLockToggled);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.M)) {
            // Re-checked on every resume so the button reflects a change made on the settings
            // screen the user just returned from.
            boolean isIgnoredBattery = powerManager.isIgnoringBatteryOptimizations("net.garnovan.android.sshserver");
            // Exempt: label OK, done icon, disabled. Not exempt: settings label, icon resource 0
            // which clears the icon, and enabled so the user can try again.
            this.batteryButton.setText(isIgnoredBattery
                    ? android.R.string.ok
                    : R.string.msg_default_open_application_settings);
            this.batteryButton.setIconResource(isIgnoredBattery
                    ? R.drawable.ic_done_white_24dp
                    : 0);
            this.batteryButton.setEnabled(!isIgnoredBattery);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        // getDialog can be null or a different dialog type; only a BottomSheetDialog has a
        // behavior to expand.
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetDialog fullScreenDialog = (BottomSheetDialog) dialog;
            BottomSheetBehavior<FrameLayout> behavior = fullScreenDialog.getBehavior();
            // Opens the sheet at full height instead of its collapsed peek height.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
