package div.extension

import android.view.View
import i8.Div2View
import t9.ExpressionResolver
import x9.DivBase

/**
 * Default preprocessing: does nothing.
 */
fun DivExtensionHandler.preprocess(div: DivBase, expressionResolver: ExpressionResolver) {}

/**
 * Default step before binding: does nothing.
 */
fun DivExtensionHandler.beforeBindView(divView: Div2View, view: View, div: DivBase) {}
