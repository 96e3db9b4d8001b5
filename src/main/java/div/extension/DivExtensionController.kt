package div.extension

import android.view.View
import i8.j_2
import t9.e_2
import x9.u2_2

/**
 * Passes each bind step to every handler whose matches() accepts the div.
 */
open class DivExtensionController(private val extensionHandlers: List<DivExtensionHandler>) {

    /**
     * False when i() is null or empty, or when there are no handlers. Every method then returns
     * without asking any handler.
     */
    private fun u2_2.hasExtensions(): Boolean {
        return i()?.isNotEmpty() == true && extensionHandlers.isNotEmpty()
    }

    open fun beforeBindView(divView: j_2, view: View, div: u2_2) {
        if (!div.hasExtensions()) {
            return
        }
        // Every matching handler is called, in list order, not just the first one.
        extensionHandlers.forEach { handler ->
            if (handler.matches(div)) {
                handler.beforeBindView(divView, view, div)
            }
        }
    }

    open fun bindView(divView: j_2, view: View, div: u2_2) {
        if (!div.hasExtensions()) {
            return
        }
        extensionHandlers.forEach { handler ->
            if (handler.matches(div)) {
                handler.bindView(divView, view, div)
            }
        }
    }

    open fun preprocess(div: u2_2, resolver: e_2) {
        if (!div.hasExtensions()) {
            return
        }
        extensionHandlers.forEach { handler ->
            if (handler.matches(div)) {
                handler.preprocess(div, resolver)
            }
        }
    }

    open fun unbindView(divView: j_2, view: View, div: u2_2) {
        if (!div.hasExtensions()) {
            return
        }

        extensionHandlers.forEach { handler ->
            if (handler.matches(div)) {
                handler.unbindView(divView, view, div)
            }
        }
    }
}
