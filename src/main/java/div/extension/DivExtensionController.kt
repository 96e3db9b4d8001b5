/*
 * Passes each div's preprocess, before-bind, bind and unbind calls to every handler whose matches
 * returns true, in list order. A div with no extensions, or a controller with no handlers, returns
 * at once without asking any handler. More than one handler may match a single div, and each
 * matching one is called.
 */
package div.extension

import android.view.View
import i8.Div2View
import t9.ExpressionResolver
import x9.DivBase

open class DivExtensionController(private val extensionHandlers: List<DivExtensionHandler>) {

    /**
     * False when extensions() is null or empty, or when there are no handlers. Every method then
     * returns without asking any handler.
     */
    private fun DivBase.hasExtensions(): Boolean {
        return extensions()?.isNotEmpty() == true && extensionHandlers.isNotEmpty()
    }

    open fun beforeBindView(divView: Div2View, view: View, div: DivBase) {
        if (!div.hasExtensions()) {
            return
        }
        // matches is asked again on every call, so nothing is cached between preprocess, bind and
        // unbind.
        extensionHandlers.forEach { handler ->
            if (handler.matches(div)) {
                handler.beforeBindView(divView, view, div)
            }
        }
    }

    open fun bindView(divView: Div2View, view: View, div: DivBase) {
        if (!div.hasExtensions()) {
            return
        }
        extensionHandlers.forEach { handler ->
            if (handler.matches(div)) {
                handler.bindView(divView, view, div)
            }
        }
    }

    open fun preprocess(div: DivBase, resolver: ExpressionResolver) {
        if (!div.hasExtensions()) {
            return
        }
        extensionHandlers.forEach { handler ->
            if (handler.matches(div)) {
                handler.preprocess(div, resolver)
            }
        }
    }

    /**
     * Uses the same filter as bindView, so a handler that matched at bind also sees the unbind
     * while its answer stays the same.
     */
    open fun unbindView(divView: Div2View, view: View, div: DivBase) {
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
