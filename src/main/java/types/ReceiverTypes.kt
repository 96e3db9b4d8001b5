package types

/**
 * A type (o0_2) and a simple, non-flexible type (g0_2) of the declarations that app.context
 * describes.
 */
interface o0_2

interface g0_2 : o0_2
