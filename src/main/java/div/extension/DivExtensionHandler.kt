package div.extension

import android.view.View
import i8.Div2View
import t9.ExpressionResolver
import x9.DivBase

/**
 * Handler that is given the divs it matches.
 */
interface DivExtensionHandler {
    /**
     * Whether [div] should be handled by this handler.
     */
    fun matches(div: DivBase): Boolean

    /**
     * DivExtensionController calls these only for divs that have extensions and that this handler
     * matches.
     */
    fun preprocess(div: DivBase, expressionResolver: ExpressionResolver)

    fun beforeBindView(divView: Div2View, view: View, div: DivBase)

    fun bindView(divView: Div2View, view: View, div: DivBase)

    fun unbindView(divView: Div2View, view: View, div: DivBase)
}
