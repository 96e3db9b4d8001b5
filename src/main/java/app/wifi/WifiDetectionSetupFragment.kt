/*
 * Hosts a two-tab dialog where the user picks which SSIDs belong to the on-connected and
 * on-disconnected lists. Each tab is a WifiDetectionFragment that shares one of this class's
 * lists. The lists are filled from two persisted string sets in onCreateView and can grow through
 * the add-SSID dialog. They are written back, checked entries only, when Done is tapped. Tabs
 * switch only through the tab bar or the left and right menu actions, since swipe paging is
 * disabled.
 */
package app.wifi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArraySet
import app.dialog.BaseDialogFragment
import app.model.WifiNetwork
import app.ui.GeneralPagerAdapter
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import app.util.PersistentUriStore
import net.garnovan.android.sshserver.MainActivity
import net.garnovan.android.sshserver.R
import net.garnovan.android.sshserver.views.CustomViewPager

class WifiDetectionSetupFragment : BaseDialogFragment(), Toolbar.OnMenuItemClickListener {

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: CustomViewPager
    /**
     * Both lists are handed to the tab fragments by reference, so changes here and in the tabs act
     * on the same objects.
     */
    private var onConnectedSsids = ArrayList<WifiNetwork>()
    private var onDisconnectedSsids = ArrayList<WifiNetwork>()

    private fun showAddSsidDialog() {
        // The callback adds the SSID to both lists, each with its own checkbox state. An SSID
        // already present keeps its entry and only takes the new state.
        val addSsidDialogFragment = AddSsidDialogFragment.newInstance { ssid: String, onConnected: Boolean, onDisconnected: Boolean ->
            val connected = WifiNetwork(ssid, onConnected)
            val disconnected = WifiNetwork(ssid, onDisconnected)

            if (!onConnectedSsids.contains(connected)) onConnectedSsids.add(connected)
            else onConnectedSsids.first { it.ssid == connected.ssid }.checked = connected.checked

            if (!onDisconnectedSsids.contains(disconnected)) onDisconnectedSsids.add(disconnected)
            else onDisconnectedSsids.first { it.ssid == disconnected.ssid }.checked = disconnected.checked

            val adapter = viewPager.adapter as GeneralPagerAdapter
            val size = adapter.count
            // Every tab is re-sorted and redrawn, since either list may have changed.
            for (i in 0 until size) (adapter.getItem(i) as WifiDetectionFragment).refreshList()
        }
        addSsidDialogFragment.show(childFragmentManager, AddSsidDialogFragment::class.java.simpleName)
    }

    private fun setTabTitles(tabLayout: TabLayout) {
        for (i in tabTitles.indices) {
            val tabTitle = tabTitles[i]
            tabLayout.getTabAt(i)?.text = getString(tabTitle)
        }
    }

    private fun setupViewPager(viewPager: CustomViewPager) {
        val adapter = GeneralPagerAdapter(childFragmentManager)
        tabTitles.forEach {
            val fragment = when (it) {
                R.string.on_connected -> WifiDetectionFragment.newInstance(this, onConnectedSsids)
                R.string.on_disconnected -> WifiDetectionFragment.newInstance(this, onDisconnectedSsids)
                else -> null
            }
            // The resource id, as text, is the page title passed to the adapter. setTabTitles
            // later replaces the visible tab text with the resource string.
            if (fragment != null) adapter.addFragment(fragment, it.toString())
        }
        // Keeping both pages in memory means neither tab fragment is torn down while the other is
        // shown.
        viewPager.offscreenPageLimit = tabTitles.size
        viewPager.adapter = adapter
        viewPager.setPagingEnabled(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
        logger.debug("onCreate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.debug("onCreateView")
        val v = inflater.inflate(R.layout.fragment_dialog_wifi_detection_setup, container, false)
        val toolbar: MaterialToolbar = v.findViewById(R.id.fragment_dialog_wifi_detection_setup_toolbar)
        toolbar.setNavigationOnClickListener { dismissAllowingStateLoss() }

        val canShow = (activity as MainActivity).canShowActions()
        // The tab-switch actions are visible only when the host activity's canShowActions returns
        // true.
        toolbar.menu.findItem(R.id.action_left).isVisible = canShow
        toolbar.menu.findItem(R.id.action_right).isVisible = canShow
        toolbar.setOnMenuItemClickListener(this)

        val onConnectedWifi = PersistentUriStore.getStrings(app, "garnovan.sshserver.SaveWifiList")
        // Persisted SSIDs are added as checked entries, and null strings are skipped.
        for (ssid in onConnectedWifi) if (ssid != null) onConnectedSsids.add(WifiNetwork(ssid, true, false))

        val onDisconnectedWifi = PersistentUriStore.getStrings(app, "garnovan.sshserver.SaveWifiDisconnectedList")
        for (ssid in onDisconnectedWifi) if (ssid != null) onDisconnectedSsids.add(WifiNetwork(ssid, true, false))

        viewPager = v.findViewById(R.id.viewpager_wifi_detection)
        setupViewPager(viewPager)
        tabLayout = v.findViewById(R.id.tab_layout_wifi_detection)
        tabLayout.setupWithViewPager(viewPager)
        setTabTitles(tabLayout)
        return v
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add_ssid -> showAddSsidDialog()
            R.id.action_done -> {
                // Only checked entries are saved, so unchecked networks are dropped from both
                // stores.
                val hashSet = ArraySet<String>()

                for (wifiSSID in onConnectedSsids)
                    if (wifiSSID.checked) hashSet.add(wifiSSID.ssid)
                PersistentUriStore.putStrings(app, "garnovan.sshserver.SaveWifiList", hashSet, false)

                hashSet.clear()
                for (wifiSSID in onDisconnectedSsids)
                    if (wifiSSID.checked) hashSet.add(wifiSSID.ssid)
                PersistentUriStore.putStrings(app, "garnovan.sshserver.SaveWifiDisconnectedList", hashSet, true)

                dialog.dismissAllowingStateLoss()
                return true
            }
            // Tabs are selected by fixed indexes 0 and 1, matching the order of tabTitles.
            R.id.action_left -> tabLayout.getTabAt(0)?.select()
            R.id.action_right -> tabLayout.getTabAt(1)?.select()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * This order sets the page order and the tab indexes. setupViewPager creates a page only
         * for these two ids.
         */
        private val tabTitles = intArrayOf(R.string.on_connected, R.string.on_disconnected)
    }
}
