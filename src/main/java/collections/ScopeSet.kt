package collections

/**
 * Scopes without repeats, in the order they were added.
 */
class ScopeSet<T> : LinkedHashSet<T>()
