/*
 * Lets an event say whether it is exported, turn itself into published events, and name its
 * service and delivery guarantee.
 */
package mellano.epi.event;

import com.mellano.aif.notify.EventPublisherContext;
import com.mellano.aif.notify.PublishedEvent;

/**
 * Implemented by events that can be exported.
 */
public interface Exportable
{
    public boolean isExported();

    public PublishedEvent [] toPublishedEvents(EventPublisherContext ctx);

    public String getServiceName();

    public boolean isGuaranteedDelivery();
}
