package i8

/**
 * The view that shows a div layout.
 */
interface Div2View
