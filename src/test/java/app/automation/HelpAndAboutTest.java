/*
 * Checks that the guide opens in a web view with an English fallback and working back navigation,
 * and that the about page's version row opens the version history. Each test builds a fresh
 * MainActivity over a started service. The default locale is captured when the test object is
 * created and restored in tearDown, because the tests change it.
 */
package app.automation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

import net.garnovan.android.sshserver.AppHost;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpAndAboutTest {

    private MainActivity activity;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        AppHost.startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private WebView openGuide() {
        activity.findViewById(R.id.ib_guide_disconnect).performClick();
        AppHost.idle();
        Fragment help = activity.getSupportFragmentManager().findFragmentByTag(HelpWebViewFragment.class.getName());
        return help.requireView().findViewById(R.id.webview);
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Robolectric does not lay views out on its own, so the list is measured 1080 wide and up
        // to 4000 tall. Without this, findViewHolderForAdapterPosition finds no holders and
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void theGuideOpensInTheDevicesLanguageOrInEnglish() {
        String english = "file:///android_asset/guide/lang_en/disconnect.html";
        // An English locale loads the lang_en page, and the German locale must fall back to the
        // same English page.
        Locale.setDefault(Locale.UK);
        assertEquals(english, shadowOf(openGuide()).getLastLoadedUrl());
        Locale.setDefault(Locale.GERMANY);
        WebView guide = openGuide();
        assertEquals(english, shadowOf(guide).getLastLoadedUrl());

        guide.loadUrl("file:///android_asset/guide/lang_en/other.html");
        // Loading a second page and pushing it onto the shadow history gives the back key a page
        // to leave.
        shadowOf(guide).pushEntryToHistory("file:///android_asset/guide/lang_en/other.html");
        // WebView hands key events to its engine, so the back key's listener is called directly.
        View.OnKeyListener back = ReflectionHelpers.getField(ReflectionHelpers.getField(guide, "mListenerInfo"), "mOnKeyListener");
        // After the back key, the last loaded URL must be the disconnect page again.
        back.onKey(guide, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(english, shadowOf(guide).getLastLoadedUrl());
    }

    @Test
    public void theVersionRowOpensTheHistoryNewestFirst() {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        // Selecting tab index 3 shows the about page once the queue is idled.
        AppHost.idle();
        Fragment about = activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
        RecyclerView rows = laidOut(about.requireView().findViewById(R.id.recycler_view_about));
        // Position 1 holds the version row, and its subtitle is the current version.
        assertEquals("1.2", text(rows, 1, R.id.about_subtitle));
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idle();

        Fragment history = about.getChildFragmentManager().findFragmentByTag(VersionHistoryDialog.class.getName());
        RecyclerView entries = laidOut(history.requireView().findViewById(R.id.recycler_view_version_history));
        // Three entries, newest first: 1.2 at position 0 and 1.0 at position 2, whose first entry
        // also carries its change notes.
        assertEquals(3, entries.getAdapter().getItemCount());
        assertEquals("1.2", text(entries, 0, R.id.spinner_item_title));
        assertEquals("- Quick settings tile and home-screen widgets\n- Dark theme", text(entries, 0, R.id.spinner_item_value));
        assertEquals("1.0", text(entries, 2, R.id.spinner_item_title));
    }
}
