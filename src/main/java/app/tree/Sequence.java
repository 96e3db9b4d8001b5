/*
 * Gives a read-only view of an entry's children for iteration, treating a null child list as
 * empty.
 */
package app.tree;

import java.util.Collections;

import entries.Entry;

/**
 * The children of a tree entry, in order, as one pass over them.
 */
final class Sequence {

    private Sequence() {
    }

    static Iterable<Entry> of(Entry entry) {
        // The view is backed by the entry's list, so later changes to that list show through.
        return entry.getChildren() == null ? Collections.emptyList() : Collections.unmodifiableList(entry.getChildren());
    }
}
