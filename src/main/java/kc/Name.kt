package kc

/**
 * The name under which a receiver context is known.
 */
interface Name
