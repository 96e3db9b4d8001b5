/*
 * Shows one checkable list of Wi-Fi networks, backed by an ArrayList the parent passes through
 * newInstance and keeps sharing. On creation it merges the device's saved networks into that list,
 * sorts checked entries first and then by SSID ignoring case, and attaches the adapter. Check
 * changes arrive through onWifiChecked and move the row to its sorted place. The parent calls
 * refreshList after changing the list itself.
 */
package app.wifi

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.model.WifiNetwork
import app.ui.WifiDetectionAdapter
import widget.DividerDecoration
import app.listener.OnWifiCheckedListener
import app.util.AndroidVersion
import helpers.SsidParser
import net.garnovan.android.sshserver.R
import ui.fragments.BaseFragment

class WifiDetectionFragment : BaseFragment(), OnWifiCheckedListener {

    private var mParentFragment: WifiDetectionSetupFragment? = null
    private lateinit var mSSIDs: ArrayList<WifiNetwork>
    private lateinit var mRecyclerView: androidx.recyclerview.widget.RecyclerView
    /**
     * Set in a post after the adapter is attached. Until then, check changes update the entry
     * without moving rows.
     */
    private var mListReady: Boolean = false
    private lateinit var mTextView: View

    private fun sortAndUpdateEmptyView() {
        mSSIDs.sortWith(Comparator { m1, m2 ->
            if (m1.checked.xor(m2.checked)) if (m1.checked) -1 else 1
            else m1.ssid.compareTo(m2.ssid, true)
        })
        // The empty-list hint is shown only on API 29 and later.
        mTextView.visibility = if (mSSIDs.isEmpty() && AndroidVersion.isAtLeast(29)) View.VISIBLE else View.GONE
    }

    private fun reorderSsid(position: Int, wifiSSID: WifiNetwork) {
        // The move runs in a later message, after the check callback that triggered it has
        // returned.
        mRecyclerView.post {
            try {
                mSSIDs.removeAt(position)
                // Checked networks come first, each group in case-insensitive SSID order
                var index = 0
                while (index < mSSIDs.size) {
                    val wifiSSID1 = mSSIDs[index]
                    // Example: inserting checked 'b' into [checked 'a', checked 'c', unchecked
                    // 'a'] skips 'a' and stops at 'c', since 'b' <= 'c', giving index 1. An
                    // unchecked entry passes all checked ones and stops at the first unchecked
                    // SSID not below it.
                    if ((wifiSSID.checked || !wifiSSID1.checked)
                        && wifiSSID.ssid.compareTo(wifiSSID1.ssid, true) <= 0
                        || (wifiSSID.checked && !wifiSSID1.checked)) break
                    ++index
                }
                mSSIDs.add(index, wifiSSID)
                mRecyclerView.adapter!!.notifyItemRemoved(position)
                mRecyclerView.adapter!!.notifyItemInserted(index)
            } catch (ignore: Exception) {}
        }
    }

    @SuppressLint("MissingPermission")
    private fun loadConfiguredNetworks(wifiManager: WifiManager) {
        // A null result is reported with a toast and leaves the list as it was.
        val savedWifiSSIDs = wifiManager.configuredNetworks
        if (savedWifiSSIDs == null) {
            val msg = getString(R.string.msg_could_not_get_saved_networks)
            showShortToast(msg)
        } else {
            val ssids = ArrayList<WifiNetwork>()
            for (wifiConfiguration in savedWifiSSIDs) {
                if (wifiConfiguration != null) {
                    val ssid = SsidParser.parse(wifiConfiguration.SSID)
                    if (ssid != null) ssids.add(WifiNetwork(ssid, false, false))
                }
            }

            // Listed entries missing from the saved networks are flagged stale, not removed.
            for (wifiSSID in mSSIDs) {
                if (!ssids.contains(wifiSSID)) wifiSSID.stale = true
            }

            for (wifiSSID in ssids) {
                if (!mSSIDs.contains(wifiSSID)) mSSIDs.add(wifiSSID)
            }
        }
    }

    fun refreshList() {
        // Sorting comes first so the adapter rebinds rows in the new order.
        sortAndUpdateEmptyView()
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onWifiChecked(position: Int, isChecked: Boolean) {
        val wifiSSID = mSSIDs[position]
        if (wifiSSID.checked != isChecked) {
            wifiSSID.checked = isChecked
            // The entry always takes the new state; only the row move waits until the list is
            // ready.
            if (mListReady) reorderSsid(position, wifiSSID)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.debug("onCreateView")
        val view = inflater.inflate(R.layout.fragment_wifi_detection, container, false)

        bindMessageView(view)
        mRecyclerView = view.findViewById(R.id.recycler_view_wifi_detection)
        mRecyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
        mRecyclerView.addItemDecoration(DividerDecoration(activity))
        mTextView = view.findViewById(R.id.text_view_wifi_android_q_information)

        // If there is no WifiManager, or mSSIDs was never set by newInstance, as after the system
        // recreates the fragment, only an error message with an OK button is shown.
        val wifiManager = application.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        if (wifiManager == null) bindButtons(R.string.error_device_does_not_have_wifi, android.R.string.ok, null, -1, null)
        else if (!::mSSIDs.isInitialized) bindButtons(R.string.error_activity_recreated, android.R.string.ok, null, -1, null)
        else {
            try {
                loadConfiguredNetworks(wifiManager)
            } catch (ignore: Exception) {}
            sortAndUpdateEmptyView()
            mRecyclerView.adapter = WifiDetectionAdapter(activity, mSSIDs, this)
            mRecyclerView.post { mListReady = true }
        }

        return view
    }

    companion object {
        fun newInstance(parentFragment: WifiDetectionSetupFragment, ssidList: ArrayList<WifiNetwork>): WifiDetectionFragment {
            val fragment = WifiDetectionFragment()
            fragment.mParentFragment = parentFragment
            fragment.mSSIDs = ssidList
            return fragment
        }
    }
}
