package div.extension

import android.view.View
import i8.j_2
import t9.e_2
import x9.u2_2

/**
 * Handler that is given the divs it matches.
 */
interface DivExtensionHandler {
    /**
     * Whether [div] should be handled by this handler.
     */
    fun matches(div: u2_2): Boolean

    /**
     * DivExtensionController calls these only for divs that have extensions and that this handler
     * matches.
     */
    fun preprocess(div: u2_2, expressionResolver: e_2)

    fun beforeBindView(divView: j_2, view: View, div: u2_2)

    fun bindView(divView: j_2, view: View, div: u2_2)

    fun unbindView(divView: j_2, view: View, div: u2_2)
}
