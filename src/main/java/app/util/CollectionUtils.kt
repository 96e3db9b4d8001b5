/*
 * Filters null and Unspecified entries out of scopes into a ScopeSet, and unions two collections,
 * copying into an insertion-ordered LinkedHashSet when needed.
 */
package app.util

import collections.ScopeSet
import scopes.Scope

object CollectionUtils {

    fun filterScopes(scopes: Iterable<Scope?>): ScopeSet<Scope> {
        val set = ScopeSet<Scope>()
        for (scope in scopes) {
            if (scope != null && scope !== Scope.Unspecified) set.add(scope)
        }
        return set
    }

    fun <T> union(collection1: Collection<T>?, collection: Collection<T>): Collection<T>? {
        if (collection.isEmpty()) return collection1
        if (collection1 == null) return collection

        // A LinkedHashSet first argument is extended in place and returned, so the caller's set
        // changes.
        if (collection1 is LinkedHashSet<T>) {
            collection1.addAll(collection)
            return collection1
        }

        val collection2 = LinkedHashSet(collection1)
        collection2.addAll(collection)
        return collection2
    }
}
