/*
 * Test schedulable service that appends the current time to a list kept per service name on every
 * scheduled run, so tests can count runs and measure the gaps between them.
 */
package mellano.epi.management;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test service: records the time of each scheduled run, by service name. */
public class CountingSchedulable extends SchedulableCls implements CountingSchedulableMBean {

    static final Map RUNS = new ConcurrentHashMap();

    public CountingSchedulable(HashMap settings) throws ManagementException {
        super(settings);
        // Building a service again under the same name starts a fresh list.
        RUNS.put(getName(), new CopyOnWriteArrayList());
    }

    protected void doScheduledTask() {
        ((List) RUNS.get(getName())).add(Long.valueOf(System.currentTimeMillis()));
    }
}
