package t9

/**
 * Resolves the expressions of a div layout.
 */
interface ExpressionResolver
