/*
 * Shows a dialog that asks for an SSID and two checkbox choices, then hands the text and both
 * checkbox states to the onAdded callback set through newInstance. Cancel only dismisses. OK
 * dismisses only when the text is non-empty and shows an error message otherwise.
 */
package app.wifi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import app.dialog.BaseDialogFragment
import com.google.android.material.textfield.TextInputEditText
import net.garnovan.android.sshserver.R

class AddSsidDialogFragment : BaseDialogFragment() {

    /**
     * A plain property with a no-op default: it is not saved in the fragment's arguments, so a
     * fragment the system recreates falls back to the no-op.
     */
    var onAdded: (String, Boolean, Boolean) -> Unit = { _, _, _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
        logger.debug("onCreate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.debug("onCreateView")
        val v = inflater.inflate(R.layout.fragment_dialog_wifi_detection_add_ssid, container, false)
        val etAddSsid = v.findViewById<TextInputEditText>(R.id.edit_text_add_ssid)
        val checkboxOnConnected = v.findViewById<CheckBox>(R.id.checkbox_on_connected)
        val checkboxOnDisconnected = v.findViewById<CheckBox>(R.id.checkbox_on_disconnected)
        v.findViewById<View>(R.id.button_cancel).setOnClickListener { dismiss() }
        v.findViewById<View>(R.id.button_ok).setOnClickListener {
            val ssid = etAddSsid.text?.toString()
            if (!ssid.isNullOrEmpty()) {
                // The dialog is dismissed before the callback runs, so any refresh the callback
                // triggers happens with the dialog already closing.
                dismiss()
                onAdded(ssid, checkboxOnConnected.isChecked, checkboxOnDisconnected.isChecked)
            }
            else showMessageRes(R.string.msg_error_ssid_empty)
        }
        return v
    }

    companion object {
        fun newInstance(onAdded: (String, Boolean, Boolean) -> Unit): AddSsidDialogFragment {
            val addSsidDialogFragment = AddSsidDialogFragment()
            addSsidDialogFragment.onAdded = onAdded
            return addSsidDialogFragment
        }
    }
}
