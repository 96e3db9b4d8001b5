/*
 * Home screen fragment that lets the user configure and toggle the SSH server and shows its
 * status, bound addresses and active sessions. onCreateView binds views and loads the stored port,
 * idle timeout, interface and switch settings from PersistentUriStore. It also registers the
 * fragment with the application and SessionRegistry, and onDestroyView removes those
 * registrations. Service, server, connectivity and client callbacks redraw through
 * updateServiceStatus, while session callbacks schedule a delayed list refresh. startServer
 * validates the inputs, stores them and starts or stops the server through MainActivity, and
 * subclasses supply bindViews and setRunningState.
 */
package app.home;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import app.ui.ActiveSessionAdapter;

import app.data.AppDatabase;
import app.data.SessionRegistry;

import dialogs.HostInfoDialog;

import ui.fragments.BaseFragment;

import app.automation.AutomationMoreSettingsDialog;
import app.automation.HelpWebViewFragment;
import app.automation.KeepServerRunningDialog;

import app.listener.ServerListener;
import app.listener.ServiceListener;
import app.listener.SessionListener;

import app.model.ActiveSession;
import app.model.User;

import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.R;
import net.garnovan.android.sshserver.service.SshService;

import app.network.NetworkInterfaceInfo;

import app.source.UserSource;

import utils.AddressUtils;
import app.util.AndroidVersion;
import app.util.PersistentUriStore;
import utils.ShellUtils;

public abstract class HomeFragment extends BaseFragment implements
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        SessionListener,
        ServiceListener,
        ServerListener {

    /**
     * Called first in onCreateView with the freshly inflated fragment_home layout, before this
     * class looks up its own views.
     */
    abstract void bindViews(View view);
    /**
     * Called at the end of every updateServiceStatus with the real running state, and with true
     * right after startServer launches the server.
     */
    abstract void setRunningState(boolean serviceRunning);

    /**
     * Assigned by newInstance rather than put into the arguments Bundle, so an instance the
     * framework recreates from its arguments sees false.
     */
    protected boolean startOnLaunch;
    private View homeLayout;
    private PowerManager powerManager;
    private ViewGroup bindAddressContainer;
    private AppCompatEditText portEdit, idleTimeoutEdit;
    private TextView interfacesValue;
    private SwitchMaterial nativePortSwitch, detectDisconnectSwitch;
    private MaterialTextView serviceStatusText;
    private RecyclerView sessionsList;
    private ActiveSessionAdapter sessionAdapter;
    private View keepRunningWarning;
    private View automationWarning;

    /**
     * Forwards a click on the image button to the group view, whose listener opens the
     * keep-running help, so both targets act the same.
     */
    private static void clickKeepRunningButton(View view, View buttonView) {
        view.performClick();
    }

    /**
     * Forwards a click on the image button to the group view, whose listener opens the automation
     * settings dialog.
     */
    private static void clickAutomationButton(View view, View buttonView) {
        view.performClick();
    }

    /**
     * Builds the concrete HomeScreenFragment subclass with an empty arguments Bundle and sets
     * startOnLaunch directly on the instance.
     */
    public static HomeScreenFragment newInstance(boolean startOnLaunch) {
        Bundle args = new Bundle();
        HomeScreenFragment fragment = new HomeScreenFragment();
        fragment.setArguments(args);
        fragment.startOnLaunch = startOnLaunch;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");
        View layout = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews(layout);

        homeLayout = layout.findViewById(R.id.home_layout);
        powerManager = (PowerManager) layout.getContext().getSystemService(Context.POWER_SERVICE);

        portEdit = layout.findViewById(R.id.edt_port);

        String defaultPort = getString(R.string.default_port);
        // -1 means no port is stored, so the default_port string is kept; a stored 2222, for
        // example, is shown as "2222".
        int port = PersistentUriStore.getInt(getContext(), "garnovan.sshserver.SshPort", -1);
        if (port != -1) {
            defaultPort = String.valueOf(port);
        }
        portEdit.setText(defaultPort);

        idleTimeoutEdit = layout.findViewById(R.id.edt_idle_timeout);

        int defaultTimeout = getResources().getInteger(R.integer.default_idle_timeout);
        int idleTimeout = PersistentUriStore.getInt(getContext(), "garnovan.sshserver.FtpServerTimeout", defaultTimeout);
        idleTimeoutEdit.setText(String.valueOf(idleTimeout));

        serviceStatusText = layout.findViewById(R.id.tv_service_status);
        bindAddressContainer = layout.findViewById(R.id.tv_service_bind_addresses);

        sessionsList = layout.findViewById(R.id.rv_active_sessions);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        sessionsList.setLayoutManager(layoutManager);

        // The adapter starts with the registry's current sessions, and registering afterwards
        // routes later changes to scheduleRefresh.
        sessionAdapter = new ActiveSessionAdapter(activity, SessionRegistry.getInstance().getSessions());
        sessionsList.setAdapter(sessionAdapter);
        SessionRegistry.getInstance().addListener(this);

        layout.findViewById(R.id.button_interfaces).setOnClickListener(this);

        interfacesValue = layout.findViewById(R.id.tv_interfaces_value);
        // Passing null makes updateInterfacesText read the stored set, or show the "all" text when
        // none is stored; it also asks a running service to update interface states.
        updateInterfacesText(null);

        AppCompatImageButton helpTrigger = layout.findViewById(R.id.ib_native_port);
        helpTrigger.setOnClickListener(this);

        nativePortSwitch = layout.findViewById(R.id.sw_native_port);
        nativePortSwitch.setChecked(PersistentUriStore.getBoolean(getContext(), "garnovan.sshserver.NativeSshPort", false));
        // The listener is attached after setChecked, so restoring the saved value does not fire
        // onCheckedChanged or start the native-port probe.
        nativePortSwitch.setOnCheckedChangeListener(this);

        helpTrigger = layout.findViewById(R.id.ib_guide_disconnect);
        helpTrigger.setOnClickListener(this);
        // In the ad-free state the disconnect guide trigger is hidden.
        if (activity.isAdFree()) {
            helpTrigger.setVisibility(View.GONE);
        }

        detectDisconnectSwitch = layout.findViewById(R.id.sw_detect_disconnect_signal);
        detectDisconnectSwitch.setChecked(PersistentUriStore.getBoolean(getContext(), "garnovan.sshserver.DetectDisconnectSignal", true));
        // As with the native port switch, attaching the listener last keeps the restored value
        // from being written back.
        detectDisconnectSwitch.setOnCheckedChangeListener(this);

        keepRunningWarning = layout.findViewById(R.id.image_view_keep_server_running_warning);
        View groupKeepServerRunning = layout.findViewById(R.id.view_group_keep_server_running);
        View imageButtonKeepServerRunning = layout.findViewById(R.id.image_button_keep_server_running);
        imageButtonKeepServerRunning.setOnClickListener(v -> clickKeepRunningButton(groupKeepServerRunning, v));
        groupKeepServerRunning.setOnClickListener(this::showKeepRunningHelp);

        automationWarning = layout.findViewById(R.id.image_view_automation_warning);
        View automationMoreSettings = layout.findViewById(R.id.view_group_automation_more_settings);
        View imageButtonAutomationMoreSettings = layout.findViewById(R.id.image_button_automation_more_settings);
        imageButtonAutomationMoreSettings.setOnClickListener(v -> clickAutomationButton(automationMoreSettings, v));
        automationMoreSettings.setOnClickListener(this::showAutomationHelp);

        MainApplication app = (MainApplication) application;
        // Registers for service state callbacks; onServiceStateChanged then adds this fragment as
        // a listener on the service once it is up.
        app.addServiceListener(this);

        updateServiceStatus();
        startOnLaunchIfNeeded();

        return layout;
    }

    /**
     * Removes every registration made in onCreateView and onServiceStateChanged, so later
     * callbacks do not reach the destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainApplication) application).removeServiceListener(this);
        final SshService service = ((MainApplication) application).getSshService();
        if (service != null) {
            service.removeListener(this);
        }
        SessionRegistry.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The battery warning shows from API 23 while the app is not exempt from battery
        // optimizations. The automation warning shows under the same condition from API 30, as
        // the automation sheet's battery row does.
        boolean runtimeIgnoringBatteryOptimizations = !AndroidVersion.isAtLeast(Build.VERSION_CODES.M) ||
                powerManager.isIgnoringBatteryOptimizations("net.garnovan.android.sshserver");
        keepRunningWarning.setVisibility(runtimeIgnoringBatteryOptimizations ? View.GONE : View.VISIBLE);
        // Below API 30 the automation warning is never shown; on API 29 without an exemption, for
        // example, only the battery warning appears.
        boolean runtimeAutomationCheck = !AndroidVersion.isAtLeast(Build.VERSION_CODES.R) ||
                runtimeIgnoringBatteryOptimizations;
        automationWarning.setVisibility(runtimeAutomationCheck ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onConfigChanged() {
        updateServiceStatus();
    }

    /**
     * Only a service that has come up is subscribed to; a false state changes nothing here.
     */
    @Override
    public void onServiceStateChanged(boolean state, SshService service) {
        if (state && service != null) {
            service.addListener(this);
            updateServiceStatus();
        }
    }

    @Override
    public void onServiceError(boolean critical, String msg) {
        updateServiceStatus();
        // Only non-critical errors that carry a message are shown as a toast, while every error
        // refreshes the status.
        if (!critical && msg != null) {
            showShortToast(msg);
        }
    }

    @Override
    public void onServerStateChanged(boolean started, String error) {
        updateServiceStatus();
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        updateServiceStatus();
    }

    @Override
    public void onClientsChanged() {
        updateServiceStatus();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.sw_detect_disconnect_signal) {
            PersistentUriStore.putBoolean(getContext(), "garnovan.sshserver.DetectDisconnectSignal", isChecked);
        } else if (id == R.id.sw_native_port) {
            if (isChecked) {
                // The no-argument Handler binds to the calling thread's looper, which here is the
                // UI thread delivering the switch event, so posted work returns to the UI.
                final Handler handler = new Handler();
                // The shell probes run on a worker thread, and the switch stays checked while they
                // run.
                new Thread() {
                    @Override
                    public void run() {
                        boolean valid = false;
                        // try kernel module
                        Pair<String, String> result = ShellUtils.exec("cat /proc/net/ip_tables_names");
                        // The device passes when the iptables table list includes "nat".
                        if (result != null && !TextUtils.isEmpty(result.first) && result.first.contains("nat")) {
                            valid = true;
                        }
                        else {
                            // try ssh executable
                            result = ShellUtils.exec("ssh");
                            // As a fallback, running ssh passes when the first element of the
                            // result is non-null and the second is empty or contains "usage:".
                            if (result != null && result.first != null && (TextUtils.isEmpty(result.second) || result.second.contains("usage:"))) {
                                valid = true;
                            }
                        }
                        if (!valid) {
                            handler.post(() -> {
                                // Unchecking fires onCheckedChanged again with false, which goes
                                // to the else branch and stores false.
                                nativePortSwitch.setChecked(false);
                                showDialogRes(R.string.error, R.string.msg_native_port_test_failed, null);
                            });
                        }

                        if (valid) {
                            // The stored flag becomes true only after a passing probe, not when
                            // the switch is checked.
                            PersistentUriStore.putBoolean(getContext(), "garnovan.sshserver.NativeSshPort", true);
                        }
                    }
                }.start();
            }
            else {
                PersistentUriStore.putBoolean(getContext(), "garnovan.sshserver.NativeSshPort", false);
            }
        }
    }

    /**
     * Handles the interfaces button and the two help image buttons registered in onCreateView;
     * other ids do nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_interfaces) {
            showInterfacesDialog();
        } else if (id == R.id.ib_native_port) {
            showDialogRes(R.string.app_name, R.string.msg_native_port_help, null);
        } else if (id == R.id.ib_guide_disconnect) {
            new HelpWebViewFragment().show(mFragmentManager, HelpWebViewFragment.class.getName());
        }
    }

    @Override
    public void onSessionListChanged() {
        scheduleRefresh();
    }

    @Override
    public void onSessionOpened(ActiveSession session) {
        scheduleRefresh();
    }

    @Override
    public void onSessionClosed(ActiveSession session) {
        scheduleRefresh();
    }

    /**
     * Runs the refresh 200 ms later through the list view's message queue, which executes it on
     * the UI thread.
     */
    private void scheduleRefresh() {
        sessionsList.removeCallbacks(null);
        sessionsList.postDelayed(this::refreshSessionList, 200);
    }

    /**
     * Skipped when the activity is gone or isPaidVersion() is true; otherwise the adapter gets the
     * registry's full session list and is redrawn.
     */
    private void refreshSessionList() {
        if (activity != null && !activity.isPaidVersion()) {
            sessionAdapter.setSessions(SessionRegistry.getInstance().getSessions());
            sessionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a non-cancelable loading dialog, lists the interfaces on a worker thread, then on the
     * main thread replaces the loading dialog with a multi-choice dialog pre-checked from the
     * stored selection.
     */
    private void showInterfacesDialog() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final AlertDialog loading = new AlertDialog
                .Builder(requireContext())
                .setTitle(R.string.interfaces)
                .setMessage(R.string.loading)
                .setCancelable(false)
                .show();

        new Thread() {
            // The dialog shows labels, but choices holds interface names, so items[which] maps the
            // tapped row back to its name.
            private void onChoice(String[] items, ArrayList<CharSequence> choices, DialogInterface dlg, int which, boolean isChecked) {
                String choice = items[which];
                logger.debug("+++ on choice[" + which + "] " + choice
                        + " checked=" + isChecked
                );

                if (isChecked) {
                    choices.add(choice);
                }
                else {
                    choices.remove(choice);
                }
            }

            // Copies the choices into a sorted set before storing it, so choosing wlan0 and then
            // eth0 stores and displays "eth0, wlan0".
            private void saveChoices(ArrayList<CharSequence> choices, DialogInterface dlg, int which) {
                logger.debug("+++ Save the choices");
                SortedSet<String> ifNames =
                        Collections.synchronizedSortedSet(new TreeSet<>());
                for (CharSequence choice : choices) {
                    ifNames.add(choice.toString());
                }
                PersistentUriStore.putStringSet(requireContext(),
                        "garnovan.sshserver.Interfaces", ifNames, true);

                updateInterfacesText(ifNames);
            }

            // Removing the key means no interface restriction, which updateInterfacesText shows as
            // the "all" text.
            private void clearChoices(DialogInterface dlg, int which) {
                PersistentUriStore.remove(requireContext(),
                        "garnovan.sshserver.Interfaces");

                updateInterfacesText(null);
            }

            // Runs on the main thread through the posted runnable; the same choices list is shared
            // with the click handlers, so edits made while the dialog is open are what OK saves.
            private void showChoiceDialog(AlertDialog loading,
                                          String[] labels, boolean[] checks,
                                          String[] ifNames, ArrayList<CharSequence> choices
            ) {
                loading.dismiss();
                AlertDialog.Builder builder = new AlertDialog
                        .Builder(requireContext())
                        .setTitle(R.string.interfaces)
                        .setMultiChoiceItems(labels, checks, (dlg, which, isChecked) -> {
                            onChoice(ifNames, choices, dlg, which, isChecked);
                        })
                        .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                            saveChoices(choices, dlg, which);
                        })
                        .setNeutralButton(R.string.all, this::clearChoices);

                builder.show();
            }

            @Override
            public void run() {
                // A mutable copy of the stored names, because onChoice adds and removes entries.
                ArrayList<CharSequence> choices = new ArrayList<>(
                        PersistentUriStore.getStringSet(requireContext(), "garnovan.sshserver.Interfaces")
                );

                List<NetworkInterfaceInfo> ifAddresses = UserSource.NetworkTools.getInterfaces();

                // The three arrays are parallel by index, so row i shows labels[i], starts checked
                // as checks[i] and maps back to ifNames[i].
                String[] labels = new String[ifAddresses.size()];
                String[] ifNames = new String[ifAddresses.size()];
                boolean[] checks = new boolean[ifAddresses.size()];

                logger.debug("+++ choices pref: " + choices);
                for (int i = 0; i < ifAddresses.size(); i++) {
                    NetworkInterfaceInfo info = ifAddresses.get(i);

                    ifNames[i] = info.getName();
                    checks[i]  = choices.contains(ifNames[i]);
                    labels[i] = getString(R.string.format_ifname_choice,
                            ifNames[i], info.getAddress());

                    logger.debug("+++ Prepare choice: " + ifNames[i]
                            + ", ifCheck: " + checks[i]
                    );
                }

                // Dialogs must be built on the main thread, so the finished arrays are posted back
                // to the handler tied to the main looper.
                handler.post(() -> {
                    showChoiceDialog(loading, labels, checks, ifNames, choices);
                });
            }
        }.start();
    }

    /**
     * Callers that just saved a set pass it as toSave to skip re-reading it. A missing key shows
     * the "all" text, and a present one shows its names joined by ", ".
     */
    private void updateInterfacesText(Set<String> toSave) {
        String text;
        if (!PersistentUriStore.contains(requireContext(),
                "garnovan.sshserver.Interfaces")) {
            text = getString(R.string.all);
        }
        else {
            if (toSave == null) {
                toSave = PersistentUriStore.getStringSet(requireContext(),
                        "garnovan.sshserver.Interfaces");
            }

            text = String.join(", ", toSave);
        }
        interfacesValue.setText(text);

        // Every label update also asks a running service to update its interface states, so a new
        // selection reaches the server.
        SshService service = ((MainApplication) application).getSshService();
        if (service != null) {
            service.updateInterfaceStates(true);
        }
    }

    /**
     * Adds one row per bound address. The row shows the host and SFTP schema lines joined by CRLF,
     * fully underlined, and an icon chosen by whether the address is private or public.
     */
    private void addAddressItem(ViewGroup container, String address, int port) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.item_address, container, false);

        MaterialButton button = layout.findViewById(R.id.item_address_host);
        AppCompatImageView icon = layout.findViewById(R.id.item_address_icon);

        String format = getString(R.string.host_schema, address, port) + "\r\n"
                + getString(R.string.host_sftp_schema, address, port);
        SpannableString content = new SpannableString(format);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        button.setText(content);
        button.setOnClickListener(v -> showHostInfo(address, port, v));

        icon.setImageResource(AddressUtils.isPrivateAddress(address) ?
                R.drawable.ic_settings_ethernet_black_24dp : R.drawable.ic_public_black_24dp);

        container.addView(layout);
    }

    /**
     * Passes the host and port to the dialog under the "HOST" and "PORT" argument keys.
     */
    private void showHostInfo(String host, int port, View button) {
        HostInfoDialog dialog = new HostInfoDialog();
        Bundle extras = new Bundle();
        extras.putString("HOST", host);
        extras.putInt("PORT", port);
        dialog.setArguments(extras);

        dialog.show(getChildFragmentManager(), HostInfoDialog.class.getName());
    }

    /**
     * Acts as a toggle. With no service or a stopped server it validates the inputs and starts the
     * server; otherwise it stops the server and notifies MainActivity.
     */
    protected void startServer() {
        SshService service = ((MainApplication) application).getSshService();
        if (service == null || !service.isServerRunning()) {
            // check for at least 1 active user
            boolean activeUserFound = false;
            // Starting requires at least one enabled user; otherwise an error dialog offers to
            // open the app settings.
            for (User user : AppDatabase.getInstance().getUsers()) {
                if (user.isEnabled()) {
                    activeUserFound = true; break;
                }
            }
            if (!activeUserFound) {
                showDialogRes(R.string.error, R.string.msg_no_user_active, this::openUserSettings);
                return;
            }

            // -1 marks an unusable port: Integer.valueOf throws on text such as "abc" or on values
            // beyond int range such as "99999999999".
            int port = -1;
            try {
                port = Integer.valueOf(portEdit.getText().toString());
            } catch (NumberFormatException ignored) {}

            int minIdleTimeout = getResources().getInteger(R.integer.minimum_idle_timeout);
            // An unparseable timeout stays -1 and is then judged by the minimum check.
            int timeout = -1;
            try {
                timeout = Integer.parseInt(idleTimeoutEdit.getText().toString());
            }
            catch (Exception ignored) {}

            // Checks run in order: port 80 gets the reserved-port error and 70000 the out-of-range
            // error. A valid port with a timeout below minimum_idle_timeout gets the timeout
            // error, and only input that passes every check is stored and started.
            if (port != -1) {
                if (port < 1024) {
                    showDialogRes(R.string.error, R.string.msg_using_reserved_port, null);
                } else if (port > 65535) {
                    showDialogRes(R.string.error, R.string.msg_out_of_range_port, null);
                } else if (timeout < minIdleTimeout) {
                    showDialog(R.string.error, getString(R.string.msg_idle_timeout_too_short, minIdleTimeout), null);
                } else {
                    // The timeout is stored only when positive; the port is always stored once
                    // validation passes.
                    if (timeout > 0) {
                        PersistentUriStore.putInt(getContext(), "garnovan.sshserver.FtpServerTimeout", timeout, true);
                    }
                    PersistentUriStore.putInt(getContext(), "garnovan.sshserver.SshPort", port, true);

                    // When rootFragment is a HomeFragment, it is registered with SessionRegistry
                    // before the server starts.
                    if (this.rootFragment instanceof HomeFragment) {
                        SessionRegistry.getInstance().addListener((HomeFragment)this.rootFragment);
                    }
                    // start service
                    ((MainActivity) activity).startSshServer();

                    // Shows the running state at once, before the service reports back.
                    setRunningState(true);

                    // start keep alive silently
                    try {
                        ((MainActivity) activity).startKeepAlive();
                    } catch (Exception ignored) {}
                }
            } else {
                showDialogRes(R.string.error, R.string.msg_invalid_port, null);
            }
        } else {
            // stop service
            ((MainActivity) activity).stopSshServer();
            ((MainActivity) activity).onServerStopped();
        }

        // Redraws from the service's actual state, which can replace the earlier
        // setRunningState(true) if the server is not yet reported as running.
        updateServiceStatus();
    }

    /**
     * Callback for the no-active-user error dialog; it sends the user to the app settings.
     */
    private void openUserSettings(DialogInterface dialog, int which) {
        ((MainActivity) activity).openAppSettings();
    }

    /**
     * Starts the server only when created with startOnLaunch, when no server is already running,
     * and when the StartOnAppStarts setting is enabled.
     */
    private void startOnLaunchIfNeeded() {
        if (!startOnLaunch) return;

        SshService service = ((MainApplication) application).getSshService();
        if (service != null && service.isServerRunning()) return;

        if (PersistentUriStore.isEnabled(application.getApplicationContext(), "garnovan.sshserver.StartOnAppStarts")) {
            startServer();
        }
    }

    /**
     * Rebuilds the whole status area from the service.
     */
    private void updateServiceStatus() {
        SshService service = ((MainApplication) application).getSshService();
        boolean serviceRunning = service != null && service.isServerRunning();

        serviceStatusText.setText(
                serviceRunning ?
                        R.string.service_running_on_addresses :
                        R.string.service_not_running
        );

        // Cleared on every call, so address rows are never duplicated across refreshes.
        bindAddressContainer.removeAllViews();

        if (serviceRunning) {
            int port = service.getActivePort();
            // Iterates a copy of the service's active hosts, so changes to that collection do not
            // affect this loop; every row uses the same active port.
            for (NetworkInterfaceInfo info :
                    new ArrayList<>(service.getActiveHosts())
            ) {
                addAddressItem(bindAddressContainer, info.getAddress(), port);
            }
        }

        setRunningState(serviceRunning);

        // Port, timeout and both switches are locked while the server runs, because their values
        // are read only when startServer launches it.
        portEdit.setEnabled(!serviceRunning);
        idleTimeoutEdit.setEnabled(!serviceRunning);
        nativePortSwitch.setEnabled(!serviceRunning);
        detectDisconnectSwitch.setEnabled(!serviceRunning);
    }

    /**
     * Opened by the keep-running group view and, through clickKeepRunningButton, by its image
     * button.
     */
    private void showKeepRunningHelp(View ignoredView) {
        new KeepServerRunningDialog().show(getChildFragmentManager(), KeepServerRunningDialog.class.getName());
    }

    /**
     * Opened by the automation group view and, through clickAutomationButton, by its image button.
     */
    private void showAutomationHelp(View ignoredView) {
        new AutomationMoreSettingsDialog().show(getChildFragmentManager(), AutomationMoreSettingsDialog.class.getName());
    }
}
