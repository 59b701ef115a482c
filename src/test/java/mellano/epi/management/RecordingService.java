/*
 * Test service that adds its start and stop to a shared event list for order checks, exposes Level
 * and echo through its MBean interface, and prints its level into the server statistics.
 */
package mellano.epi.management;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Test service: records its start and stop, has an attribute and an operation, reports statistics. */
public class RecordingService extends ServiceableCls implements RecordingServiceMBean, StatisticsReporter {

    /**
     * Shared by every instance and synchronized, so events from different services and threads
     * land in one ordered list that is never cleared.
     */
    static final List EVENTS = Collections.synchronizedList(new ArrayList());

    private int level;
    private StatisticsLevel statisticsLevel = StatisticsLevel.basicCN;

    public RecordingService(HashMap settings) throws ManagementException {
        super(settings);
    }

    protected void start() {
        EVENTS.add("start " + getName());
    }

    protected void stop() {
        EVENTS.add("stop " + getName());
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String echo(String text) {
        return "echo:" + text;
    }

    public void addStatistics(PrintStream out, StatisticsContext context) {
        out.println("level of " + getName() + " = " + level);
    }

    public void setStatisticsLevel(StatisticsLevel newLevel) {
        statisticsLevel = newLevel;
    }

    public StatisticsLevel getStatisticsLevel() {
        return statisticsLevel;
    }
}
