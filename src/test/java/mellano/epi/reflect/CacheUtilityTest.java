/*
 * Tests CacheUtility's loading and invalidation per registered class, and how
 * WeakTransientObjectCache purges entries whose values were garbage collected. Each registration
 * gives the class, a cache, a loader from primary key to object, and a flag. Item and Gone have
 * the same code but are distinct classes, so each test registers its own class. Steps that need a
 * collection call System.gc() in loops of up to 50 rounds, because one request may not collect
 * anything.
 */
package mellano.epi.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import mellano.epi.datamanager.DataManagerException;
import mellano.epi.lock.Lock;

import org.junit.Test;

public class CacheUtilityTest {

    /**
     * Minimal business object keyed by a string; its marshalled key is the key's bytes in the
     * default charset, and it has no lock.
     */
    public static class Item implements BusinessObject {
        private final String pk;

        Item(String pk) {
            this.pk = pk;
        }

        public java.io.Serializable getPrimaryKey() { return pk; }

        public byte[] getMarshalledKey() { return pk.getBytes(); }

        public Lock getLock() { return null; }
    }

    public static class Gone implements BusinessObject {
        private final String pk;

        Gone(String pk) {
            this.pk = pk;
        }

        public java.io.Serializable getPrimaryKey() { return pk; }

        public byte[] getMarshalledKey() { return pk.getBytes(); }

        public Lock getLock() { return null; }
    }

    @Test
    public void aDeletionOfAnUncachedObjectRefusesEarlierQueries() throws Exception {
        // The loader would build a Gone for any key, so the refusal below can only come from the
        // deletion recorded next.
        CacheUtility.register(Gone.class, new WeakTransientObjectCache(), pk -> new Gone((String) pk), false);
        // deleted at time 500 while not cached: a query of time 400 must not load it
        assertNull(CacheUtility.findInvalidObject(Gone.class, "gone", 500L, true));
        try {
            CacheUtility.findOrLoad(Gone.class, "gone", 400L);
            fail("a deleted object was loaded for an earlier query");
        } catch (DataManagerException expected) {
        }
    }

    @Test
    public void aPendingNewObjectOutlivesThePurgeOfTheCollectedEntry() throws Exception {
        WeakTransientObjectCache cache = new WeakTransientObjectCache();
        // Nothing else refers to the new Object, so the collector may clear the entry's value.
        cache.set("pk", new Object());
        // The loop ends once exists reports the entry gone, or after 50 rounds.
        for (int i = 0; i < 50 && cache.exists("pk"); i++)
            System.gc();
        // A dynamic proxy for Transactional: each method returning boolean answers false, and
        // every other method answers null.
        Transactional fresh = (Transactional) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {Transactional.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
        // addNew must accept the key even though the reference of the collected entry may still be
        // waiting in the reference queue.
        assertTrue(cache.addNew("pk", fresh));
        // the collected entry's reference reaches the queue: purges must keep the pending object
        for (int i = 0; i < 50; i++) {
            // Purging repeatedly with short pauses gives the queue time to deliver that reference
            // during one of the purges.
            cache.purge();
            Thread.sleep(20);
        }
        assertSame(fresh, cache.findForQuery("pk"));
    }

    @Test
    public void cachesLoadedObjectsAndPurgesCollectedOnes() throws Exception {
        HashMap settings = new HashMap();
        settings.put("name", "CacheUtility");
        settings.put("domainName", "EPI");
        settings.put("description", "CacheUtility of the test");
        settings.put("verbose", Boolean.FALSE);
        // The cleanup time is an hour in milliseconds, far longer than the test, so purging here
        // happens only through the explicit purgeAll calls.
        settings.put("CacheCleanupTime", Long.valueOf(3600000L));
        CacheUtilityManager manager = new CacheUtilityManager(settings);

        final WeakTransientObjectCache cache = new WeakTransientObjectCache();
        // The loader puts each new object into the cache itself; that is why a second findOrLoad
        // for the same key can return the cached instance.
        CacheUtility.register(Item.class, cache, pk -> {
            Item item = new Item((String) pk);
            cache.set(pk, item);
            return item;
        }, false);

        long now = System.currentTimeMillis();
        BusinessObject kept = CacheUtility.findOrLoad(Item.class, "kept", now);
        // Same instance, so the second call was served from the cache and not by loading again.
        assertSame(kept, CacheUtility.findOrLoad(Item.class, "kept", now));
        CacheUtility.findOrLoad(Item.class, "dropped", now);
        // The first entry of getClassInfo reads "class name: count", and two keys have been
        // loaded.
        assertEquals(Item.class.getName() + ": 2", manager.getClassInfo()[0]);

        // the dropped object is only weakly held: once collected, a purge removes its entry
        for (int i = 0; i < 50 && !manager.getClassInfo()[0].endsWith(": 1"); i++) {
            System.gc();
            manager.purgeAll(false);
        }
        assertEquals(Item.class.getName() + ": 1", manager.getClassInfo()[0]);
        // findByPrimaryKey only looks in the cache, so the purged key gives null instead of a
        // fresh load.
        assertNull(CacheUtility.findByPrimaryKey(Item.class, "dropped"));
        assertSame(kept, CacheUtility.findByPrimaryKey(Item.class, "kept"));
    }
}
