/*
 * Supplies an entry's children to a traversal as Sequence.of the entry cast to entries.Entry;
 * INSTANCE is a shared instance.
 */
package app.tree;

class ChildrenFunction implements traversal.Traversal.ChildrenProvider {
    public static final ChildrenFunction INSTANCE = new ChildrenFunction();

    public ChildrenFunction() {
    }

    @Override
    public Iterable children(Object entry) {
        return Sequence.of((entries.Entry) entry);
    }
}
