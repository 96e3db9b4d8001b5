/*
 * Exercises the Wi-Fi detection setup through its real views: the automation sheet is opened from
 * the home page, and networks are added through the add dialog. The tests then read the two list
 * tabs and the saved string sets. open, menu, addDialog, add, tab and row each drive or read one
 * layer of the screen. Each of them runs AppHost.idle after acting, so that fragment transactions
 * and posted work finish before the next lookup. The tests rely on setUp having started the
 * service and activity first.
 */
package app.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.automation.AutomationMoreSettingsDialog;
import app.util.PersistentUriStore;
import net.garnovan.android.sshserver.AppHost;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Wi-Fi detection setup, opened from the automation sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDetectionTest {

    /**
     * Created fresh in setUp for every test, after AppHost.startService has reset the shared
     * AndroidX state.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        AppHost.startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WifiDetectionSetupFragment open() {
        // Clicking the home page's automation entry adds the sheet as a child of the fragment in
        // page_container, so the sheet must be looked up in that fragment's child manager rather
        // than the activity's.
        activity.findViewById(R.id.view_group_automation_more_settings).performClick();
        AppHost.idle();
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
        Fragment sheet = home.getChildFragmentManager().findFragmentByTag(AutomationMoreSettingsDialog.class.getName());
        sheet.requireView().findViewById(R.id.ib_auto_start_on_wifi_detected).performClick();
        AppHost.idle();
        // The setup screen is a child of the sheet, tagged with its full class name.
        WifiDetectionSetupFragment setup = (WifiDetectionSetupFragment) sheet.getChildFragmentManager()
                .findFragmentByTag(WifiDetectionSetupFragment.class.getName());
        View root = setup.requireView();
        // The view is measured and laid out by hand at 1080 by 1920, exactly, so that its pager
        // and lists have a size and create their pages and rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        AppHost.idle();
        return setup;
    }

    /**
     * Runs a toolbar menu item as if tapped. The flags argument 0 asks for no special handling.
     */
    private static void menu(WifiDetectionSetupFragment setup, int id) {
        ((MaterialToolbar) setup.requireView().findViewById(R.id.fragment_dialog_wifi_detection_setup_toolbar)).getMenu()
                .performIdentifierAction(id, 0);
        AppHost.idle();
    }

    private static AddSsidDialogFragment addDialog(WifiDetectionSetupFragment setup) {
        menu(setup, R.id.action_add_ssid);
        // The add dialog is looked up by its simple class name, unlike the setup screen, which
        // uses the full name.
        return (AddSsidDialogFragment) setup.getChildFragmentManager().findFragmentByTag(AddSsidDialogFragment.class.getSimpleName());
    }

    private static void add(WifiDetectionSetupFragment setup, String ssid, boolean onConnected, boolean onDisconnected) {
        View dialog = addDialog(setup).requireView();
        ((EditText) dialog.findViewById(R.id.edit_text_add_ssid)).setText(ssid);
        ((CheckBox) dialog.findViewById(R.id.checkbox_on_connected)).setChecked(onConnected);
        ((CheckBox) dialog.findViewById(R.id.checkbox_on_disconnected)).setChecked(onDisconnected);
        // The dialog reads the field and both boxes when OK is clicked, so they must be filled
        // first.
        dialog.findViewById(R.id.button_ok).performClick();
        AppHost.idle();
    }

    /**
     * index counts only WifiDetectionFragment pages and ignores other child fragments. For
     * example, with pages [other, A, B] and index 1, A fails the test because found is 0 and then
     * becomes 1, and B matches at 1. Having no matching page fails the test rather than returning
     * null.
     */
    private static RecyclerView tab(WifiDetectionSetupFragment setup, int index) {
        List<Fragment> pages = setup.getChildFragmentManager().getFragments();
        int found = 0;
        for (Fragment page : pages) {
            if (page instanceof WifiDetectionFragment && found++ == index) {
                RecyclerView list = page.requireView().findViewById(R.id.recycler_view_wifi_detection);
                // An AT_MOST height of 1920 lets the list bind as many rows as fit.
                // findViewHolderForAdapterPosition later returns null for a row that was not laid
                // out.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
                list.layout(0, 0, 1080, 1920);
                return list;
            }
        }
        throw new AssertionError("no tab " + index);
    }

    /**
     * Gives a row as its SSID followed by "+" if its box is checked or "-" if not, e.g. "office-".
     */
    private static String row(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.tv_adapter_wifi_detected_ssid)).getText()
                + (((CheckBox) row.findViewById(R.id.cb_adapter_wifi_detected_ssid)).isChecked() ? "+" : "-");
    }

    @Test
    public void addedAndCheckedNetworksAreSavedAndShownAgain() {
        WifiDetectionSetupFragment setup = open();
        // office is added for connect only and Home for both. So the connected tab holds two
        // checked rows, and the disconnected tab holds Home checked and office unchecked, with the
        // checked row first.
        add(setup, "office", true, false);
        add(setup, "Home", true, true);
        RecyclerView connected = tab(setup, 0);
        assertEquals("Home+", row(connected, 0));
        assertEquals("office+", row(connected, 1));
        RecyclerView disconnected = tab(setup, 1);
        assertEquals("Home+", row(disconnected, 0));
        assertEquals("office-", row(disconnected, 1));

        // Unchecking moves the network behind the checked ones.
        connected.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cb_adapter_wifi_detected_ssid).performClick();
        AppHost.idle();
        // The tab is fetched again so that the list is laid out anew and its holders reflect the
        // reordered rows.
        connected = tab(setup, 0);
        assertEquals("office+", row(connected, 0));
        assertEquals("Home-", row(connected, 1));

        menu(setup, R.id.action_done);
        // Done saves only the checked SSIDs of each tab: office for connecting, and Home, which is
        // still checked on the other tab, for disconnecting.
        assertEquals(set("office"), PersistentUriStore.getStrings(activity, "garnovan.sshserver.SaveWifiList"));
        assertEquals(set("Home"), PersistentUriStore.getStrings(activity, "garnovan.sshserver.SaveWifiDisconnectedList"));

        // Opening the screen again must restore those checks from the saved sets.
        setup = open();
        assertEquals("office+", row(tab(setup, 0), 0));
        assertEquals("Home+", row(tab(setup, 1), 0));
    }

    @Test
    public void anEmptySsidIsRefusedAndTheDialogStays() {
        WifiDetectionSetupFragment setup = open();
        AddSsidDialogFragment dialog = addDialog(setup);
        dialog.requireView().findViewById(R.id.button_ok).performClick();
        AppHost.idle();
        // The toast text and the still-showing dialog both show that OK with an empty field
        // neither adds a row nor closes the dialog.
        assertEquals("Enter the network name.", ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog.getDialog());
        assertTrue(dialog.getDialog().isShowing());
    }

    /**
     * A HashSet makes the comparison with the stored set independent of order.
     */
    private static Set<String> set(String... values) {
        return new HashSet<>(java.util.Arrays.asList(values));
    }
}
