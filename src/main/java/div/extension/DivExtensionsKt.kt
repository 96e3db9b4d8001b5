package div.extension

import android.view.View
import i8.j_2
import t9.e_2
import x9.u2_2

/**
 * Default preprocessing: does nothing.
 */
fun DivExtensionHandler.preprocess(div: u2_2, expressionResolver: e_2) {}

/**
 * Default step before binding: does nothing.
 */
fun DivExtensionHandler.beforeBindView(divView: j_2, view: View, div: u2_2) {}
