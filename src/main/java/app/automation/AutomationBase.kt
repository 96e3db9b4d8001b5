/*
 * Base fragment for the app's pages. onCreate fills the host, application and logger fields, and
 * setupViews overrides and showConfirmDialog rely on them. The host must be a PaidAppHost and its
 * application a BaseApplication, or the casts throw.
 */
package app.automation

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.filepicker.PaidAppHost
import app.log.LogManager
import net.garnovan.android.support.BaseApplication
import org.apache.log4j.Logger

/**
 * A page of the main window: it keeps its host, the application and a logger.
 */
open class AutomationBase : Fragment() {
    lateinit var hostActivity: PaidAppHost
    lateinit var baseApplication: BaseApplication
    lateinit var AppLog: Logger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fields are lateinit, so reading them before onCreate has run throws.
        hostActivity = requireActivity() as PaidAppHost
        baseApplication = hostActivity.application as BaseApplication
        // this::class is the runtime subclass, so each page logs under its own class name.
        AppLog = LogManager.getLogger(this::class.java.simpleName)
    }

    /**
     * The page takes the touches that reach it, so none falls through to a page below.
     */
    open fun setupViews(view: View) {
        view.isClickable = true
    }

    /**
     * The Int arguments are string resource ids. The dialog is shown at once and returned so the
     * caller can dismiss it.
     */
    fun showConfirmDialog(title: Int, message: Int, positiveText: Int, positiveListener: DialogInterface.OnClickListener?,
                          negativeText: Int, negativeListener: DialogInterface.OnClickListener?): AlertDialog {
        return AlertDialog.Builder(hostActivity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText, positiveListener)
            .setNegativeButton(negativeText, negativeListener)
            .show()
    }
}
