/*
 * Tests that a ProtectableList built from another list leaves the source unchanged when the copy
 * is written. Iterators and a sublist opened before the first write are expected to keep working
 * and to act on the copy afterwards. A second test counts the calls a ChangeDetectingHashMap makes
 * to its owner across the map's own methods and its views.
 */
package mellano.epi.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

public class ProtectableListTest {

    @Test
    public void writesAfterCopyLeaveSourceAlone() {
        ProtectableList src = new ProtectableList(new ArrayList(Arrays.asList("a", "b", "c")));
        ProtectableList copy = new ProtectableList(src);
        ListIterator it = copy.listIterator();
        it.next();
        it.next();
        // After next, next and previous, the last element returned is "b" at index 1, so it.set
        // below replaces that slot.
        it.previous();
        Iterator first = copy.iterator();
        first.next();
        // sub covers indices 0 and 1, so sub.set(0) replaces "a".
        List sub = copy.subList(0, 2);
        copy.add("d"); // the copy takes its own data here
        it.set("x");
        sub.set(0, "y");
        // "y" comes from sub, "x" from it, and "d" from the add, all applied to the copy after it
        // was written.
        assertEquals(Arrays.asList("y", "x", "c", "d"), copy);
        first.remove();
        // A list made from src with brandNew is written as well, and src must still be unchanged.
        new ProtectableList(src, ProtectableCollection.brandNew).add("z");
        assertEquals(Arrays.asList("a", "b", "c"), src);

        ProtectableList other = new ProtectableList(src);
        // Starting at index 3 means the cursor is after the last element, so previous returns "c"
        // at index 2, and "c" becomes "w".
        ListIterator back = other.listIterator(3);
        back.previous();
        back.set("w");
        assertEquals(Arrays.asList("a", "b", "w"), other);
    }

    @Test
    public void changeDetectingMapTellsItsOwnerOfEveryChange() {
        final int[] calls = {0};
        ChangeDetectingHashMap map = new ChangeDetectingHashMap(new ChangeDetectingHashMap.MapOwner() {
            public void mapUpdated() { calls[0]++; }
        });
        map.put("a", "1");
        map.putIfAbsent("b", "2");
        map.merge("a", "x", (x, y) -> "" + x + y);
        map.compute("c", (k, v) -> "3");
        ((java.util.Map.Entry) map.entrySet().iterator().next()).setValue("0");
        map.keySet().remove("b");
        Iterator it = map.values().iterator();
        it.next();
        it.remove();
        // There are seven changes in all: put, putIfAbsent of the absent b, merge giving a "1x",
        // compute adding c, setValue, the keySet removal of b, and the values iterator removal.
        assertEquals(7, calls[0]);
        // Three keys were added and two were removed through the views, which leaves one.
        assertEquals(1, map.size());
    }
}
