/*
 * Read-only management view of the event manager's session resolver class and thread pool names.
 */
package mellano.epi.event;

import mellano.epi.management.Serviceable;

public interface EventManagerClsMBean extends Serviceable {
    public String getSessionResolverName();
    public String getThreadPool();
    public String getExportedEventsThreadPool();
}
