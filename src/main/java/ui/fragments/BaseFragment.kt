/*
 * Base fragment that, on creation, caches its hosting BaseActivity, the application, the fragment
 * manager and a logger named after the concrete subclass, then asks the activity to redraw its
 * options menu. Subclasses register an optional info panel with bindMessageView or setInfoView and
 * fill it with bindButtons. These helpers share the private view field, so bindButtons does
 * nothing until a panel is set. The class also offers alert-dialog and toast helpers and inflates
 * the subclass's menu resource in populateMenu.
 */
package ui.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.log.LogManager
import net.garnovan.android.support.BaseApplication
import org.apache.log4j.Logger
import support.BaseActivity
import net.garnovan.android.sshserver.R

open class BaseFragment : Fragment() {
    private val tag: String
    /**
     * The lateinit fields are assigned in onCreate; reading them before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var logger: Logger
    // The getter is renamed so that it does not clash with Fragment.getActivity().
    @get:JvmName("getHostActivity")
    lateinit var activity: BaseActivity

    lateinit var rootFragment: BaseFragment

    lateinit var application: BaseApplication

    lateinit var mFragmentManager: FragmentManager
    private var toast: Toast? = null
    private var view: View? = null

    /**
     * -1 means no menu; subclasses override this with a menu resource id for populateMenu to
     * inflate.
     */
    protected open val menuResId: Int
        get() = -1

    fun showDialogRes(title: Int, message: Int, listener: DialogInterface.OnClickListener?): AlertDialog {
        return showDialog(title,
            getString(message), listener)
    }

    fun showDialog(title: Int, message: String, listener: DialogInterface.OnClickListener?): AlertDialog {
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .show()
    }

    // Shows the info view with a message; a button whose text is -1 is hidden
    protected fun bindButtons(message: Int, b1Text: Int, b1Listener: View.OnClickListener?, b2Text: Int, b2Listener: View.OnClickListener?) {
        if (view != null) {
            view!!.tag = message
            view!!.findViewById<TextView>(R.id.message_text).setText(message)
            val yesButton = view!!.findViewById<Button>(R.id.yes_button)
            // -1 is the sentinel for hiding a button, and in that case its text and listener are
            // left untouched.
            val yesVisible = b1Text != -1
            if (yesVisible) {
                yesButton.setText(b1Text)
                yesButton.setOnClickListener(b1Listener)
            }
            yesButton.visibility = if (yesVisible) View.VISIBLE else View.GONE

            val noButton = view!!.findViewById<Button>(R.id.no_button)
            val noVisible = b2Text != -1
            if (noVisible) {
                noButton.setText(b2Text)
                noButton.setOnClickListener(b2Listener)
            }
            noButton.visibility = if (noVisible) View.VISIBLE else View.GONE
            view!!.visibility = View.VISIBLE
        }
    }

    protected fun showShortToast(message: String) {
        showToast(message)
    }

    protected fun showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        // Cancelling the previous toast keeps only the latest message on screen when toasts follow
        // in quick succession.
        if (toast != null) {
            toast!!.cancel()
        }
        toast = Toast.makeText(activity, message, duration)
        toast!!.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootFragment = this
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        activity = getActivity() as BaseActivity
        application = activity.application as BaseApplication
        mFragmentManager = activity.supportFragmentManager
        logger = LogManager.getLogger(this::class.simpleName)
        // Requests that the activity redraw its options menu once this fragment's fields are set.
        activity.invalidateOptionsMenu()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        logger.debug("onDestroyView")
    }

    /**
     * Called by the activity when its configuration changes.
     */
    open fun onConfigChanged() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }

    protected fun bindMessageView(view: View?) {
        if (view != null) {
            // Looks up the panel by R.id.message_panel inside the given layout; a null layout
            // leaves any earlier panel in place.
            val messageView = view.findViewById<View>(R.id.message_panel)
            setInfoView(messageView)
        }
    }

    protected fun setInfoView(infoView: View?) {
        if (infoView != null) {
            view = infoView
            // The panel starts hidden and without a click listener until bindButtons shows it.
            view!!.visibility = View.GONE
            view!!.setOnClickListener(null)
        }
    }

    open fun allowsBackNavigation(): Boolean {
        return false
    }

    fun populateMenu(menu: Menu) {
        logger.debug("onCreateOptionsMenu")
        if (menuResId != -1) {
            activity.menuInflater.inflate(menuResId, menu)
        }
    }

    init {
        // The tag is built from the creation time in milliseconds, so two fragments created in the
        // same millisecond get the same tag.
        tag = "f_" + System.currentTimeMillis()
    }
}
