/*
 * A class that cannot be instantiated, holding ChildrenProvider, which maps a node to an untyped
 * Iterable of its children.
 */
package traversal;

/**
 * Walks of a tree whose nodes give their children through a ChildrenProvider.
 */
public final class Traversal {

    private Traversal() {
    }

    public interface ChildrenProvider {
        Iterable children(Object entry);
    }
}
