/*
 * Builds the log screen, which lists SFTP log entries from the activity-scoped LogViewModel in a
 * RecyclerView. Each list the view model emits goes to the adapter with a callback that scrolls to
 * the newest entry when the user was already at the bottom or auto-scroll is checked. The clear
 * button opens a confirmation dialog, and only its OK callback clears the logs through the view
 * model. The SFTP log switch stores its state under one preference key and passes it to the
 * running SSH service if there is one.
 */
package app.log

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.switchmaterial.SwitchMaterial
import net.garnovan.android.sshserver.MainApplication
import net.garnovan.android.sshserver.R
import app.data.LogRepository
import app.model.SftpLog
import app.util.PersistentUriStore
import viewmodel.LogViewModel

class LogFragment : LogAdapterBase() {
    /**
     * Set in onCreateView before any listener is attached, so the click and dialog callbacks can
     * always read it.
     */
    private lateinit var viewModel: LogViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AppLog.debug("onCreateView")
        val view = inflater.inflate(R.layout.fragment_log, container, false)
        // Scoped to the activity, so this instance outlives the fragment's view and is shared with
        // anything else that uses the same activity as owner.
        viewModel = ViewModelProvider(requireActivity()).get(LogViewModel::class.java)

        this.setupViews(view)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_log)
        val layoutManager = LinearLayoutManager(hostActivity)
        recyclerView.layoutManager = layoutManager
        // The divider follows the layout manager's orientation, which is vertical by default here.
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, layoutManager.orientation))
        val adapter = SftpLogAdapter(requireContext(), EmptyFtpLogListener, EmptyFtpLogHandler)
        recyclerView.adapter = adapter
        val autoScrollCheckBox = view.findViewById<MaterialCheckBox>(R.id.checkbox_auto_scroll)
        // Only checking the box scrolls; unchecking it leaves the position unchanged.
        autoScrollCheckBox.setOnCheckedChangeListener { button, isChecked -> this.onAutoScrollChanged(recyclerView, adapter, button, isChecked) }
        view.findViewById<View>(R.id.button_clear_all).setOnClickListener { this.onClearClicked(it) }
        val autoDeleteMsgTextView = view.findViewById<TextView>(R.id.text_view_auto_delete_msg)
        autoDeleteMsgTextView.text = this.getString(R.string.msg_log_auto_delete_when_reach, LogRepository.MAX_ROWS)
        val blankView = view.findViewById<View>(R.id.text_view_blank)
        // Tied to viewLifecycleOwner, so updates stop once this view is destroyed and never reach
        // stale views.
        viewModel.logs.observe(viewLifecycleOwner) { list -> this.onLogListChanged(layoutManager, adapter, blankView, autoScrollCheckBox, recyclerView, list) }
        val sftpLogSwitch = view.findViewById<SwitchMaterial>(R.id.switch_sftp_log)
        // The saved value is set before the listener is attached, so restoring it neither rewrites
        // the preference nor calls the service.
        sftpLogSwitch.isChecked = PersistentUriStore.getBoolean(baseApplication.applicationContext, "garnovan.sshserver.SftpLogEnable", false)
        sftpLogSwitch.setOnCheckedChangeListener { button, isChecked -> this.onSftpLogToggled(button, isChecked) }
        return view
    }

    private fun onAutoScrollChanged(recyclerView: RecyclerView, adapter: SftpLogAdapter, buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            // Posted so the scroll runs after pending layout, when itemCount and layout match the
            // current list.
            recyclerView.post { this.scrollToLastItem(adapter, recyclerView) }
        }
    }

    private fun scrollToLastItem(adapter: SftpLogAdapter, view: RecyclerView) {
        // Example: with 10 items it scrolls to position 9.
        view.scrollToPosition(adapter.itemCount - 1)
    }

    private fun onClearClicked(v: View) {
        // OK is the only button with a listener, so the logs are cleared only after the user
        // confirms.
        this.showConfirmDialog(
            R.string.app_name,
            R.string.msg_log_clear_confirmation,
            android.R.string.ok,
            { d, id -> this.onClearConfirmed(d, id) },
            android.R.string.cancel,
            null
        )
    }

    private fun onClearConfirmed(d: DialogInterface, id: Int) {
        // The dialog and button id are not used; confirming always clears every log.
        viewModel.clearLogs()
    }

    private fun onLogListChanged(layoutManager: RecyclerView.LayoutManager, adapter: SftpLogAdapter, blankView: View,
                                 autoScrollCheckBox: MaterialCheckBox, recyclerView: RecyclerView, list: MutableList<SftpLog>) {
        // Read before submitList, against the old list, so a user already at the bottom keeps
        // following new entries. Example: with 10 items, isAtEnd is true only when
        // findLastVisibleItemPosition() returns 9.
        val isAtEnd = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition() == adapter.itemCount - 1
        // The callback is handed to the adapter along with the list, and the end check is computed
        // before the new list replaces the old one.
        adapter.submitList(list, ScrollToLatest(isAtEnd, autoScrollCheckBox, recyclerView, adapter))
        // The blank message is visible only when the new list has no entries.
        blankView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    // After a list update, scrolls to the last entry if the list was at its end or auto-scroll is on.
    private class ScrollToLatest(isAtEnd: Boolean, autoScrollCheckBox: MaterialCheckBox, view: RecyclerView, adapter: SftpLogAdapter) : () -> Unit {
        /**
         * Fixed when the list changes, whereas the checkbox is read only when invoke runs.
         */
        private val isAtEnd: Boolean = isAtEnd
        private val box: MaterialCheckBox = autoScrollCheckBox
        private val view: RecyclerView = view
        private val adapter: SftpLogAdapter = adapter

        override fun invoke() {
            // Example: a user scrolled up with auto-scroll off gets false || false, so the view
            // stays where it is.
            if (isAtEnd || box.isChecked) {
                view.post { view.scrollToPosition(adapter.itemCount - 1) }
            }
        }
    }

    /**
     * Ignores both arguments, so this adapter callback does nothing on this screen.
     */
    private object EmptyFtpLogHandler : (Int, SftpLog) -> Unit {
        override fun invoke(p1: Int, p2: SftpLog) {
        }
    }

    /**
     * Also a no-op for both arguments.
     */
    private object EmptyFtpLogListener : (Int, SftpLog) -> Unit {
        override fun invoke(p1: Int, p2: SftpLog) {
        }
    }

    private fun onSftpLogToggled(button: CompoundButton, isChecked: Boolean) {
        // Writes the same key that onCreateView reads; when sshService is null, only the stored
        // preference changes.
        PersistentUriStore.putBoolean(baseApplication.applicationContext, "garnovan.sshserver.SftpLogEnable", isChecked)
        (baseApplication as MainApplication).sshService?.setSftpLogEnabled(isChecked)
    }

}
