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
        it.previous();
        Iterator first = copy.iterator();
        first.next();
        List sub = copy.subList(0, 2);
        copy.add("d"); // the copy takes its own data here
        it.set("x");
        sub.set(0, "y");
        assertEquals(Arrays.asList("y", "x", "c", "d"), copy);
        first.remove();
        new ProtectableList(src, ProtectableCollection.brandNew).add("z");
        assertEquals(Arrays.asList("a", "b", "c"), src);

        ProtectableList other = new ProtectableList(src);
        ListIterator back = other.listIterator(3);
        back.previous();
        back.set("w");
        assertEquals(Arrays.asList("a", "b", "w"), other);
    }
}
