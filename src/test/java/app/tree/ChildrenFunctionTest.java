/*
 * Checks that ChildrenFunction yields an Entry's children in list order and yields nothing for a
 * leaf.
 */
package app.tree;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import entries.Entry;

import org.junit.Test;

public class ChildrenFunctionTest {

    /**
     * Builds a lambda Entry that returns null, not an empty list, when it has no children; the
     * last assertion checks that null becomes an empty iterable.
     */
    private static Entry entry(Entry... children) {
        return () -> children.length == 0 ? null : Arrays.asList(children);
    }

    @Test
    public void anEntrysChildrenAreGivenInOrder() {
        Entry first = entry();
        Entry second = entry();
        List<Object> walked = new ArrayList<>();
        for (Object child : ChildrenFunction.INSTANCE.children(entry(first, second))) {
            walked.add(child);
        }
        assertEquals(Arrays.asList(first, second), walked);
        assertEquals(false, ChildrenFunction.INSTANCE.children(first).iterator().hasNext());
    }
}
