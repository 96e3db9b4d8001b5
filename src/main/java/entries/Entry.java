/*
 * Lets tree code walk any node type through its list of children.
 */
package entries;

import java.util.List;

/**
 * A node of a tree of entries.
 */
public interface Entry {
    List<Entry> getChildren();
}
