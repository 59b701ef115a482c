/*
 * Stand-in for the AIF notify library (com.mellano.aif.notify): publishes events for one session.
 * Each published event becomes a record of the java.util.logging logger "com.mellano.aif.notify"
 * at level INFO, with the parameters service name, guaranteed-delivery flag and the event;
 * nothing is published while the options say publishing is disabled.
 */
package com.mellano.aif.notify;

import mellano.core.CoreSession;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class EventPublisherContext {
  private static final Logger publisher = Logger.getLogger("com.mellano.aif.notify");

  private PublicationOptions defaultOptions;

  private EventPublisherContext() {
    this.defaultOptions = EventPublisherConfig.get().getDefaultOptions();
  }

  public static EventPublisherContext createContext(CoreSession session) {
    return new EventPublisherContext();
  }

  public PublicationOptions getDefaultOptions() {
    return defaultOptions;
  }

  public void setDefaultOptions(PublicationOptions options) {
    defaultOptions = options;
  }

  public void reportEvent(PublishedEvent event) {
    reportEvent(event, defaultOptions);
  }

  public void reportEvent(PublishedEvent event, PublicationOptions options) {
    reportEvents(new PublishedEvent[] {event}, options);
  }

  public void reportEvents(PublishedEvent[] events) {
    reportEvents(events, defaultOptions);
  }

  public void reportEvents(PublishedEvent[] events, PublicationOptions options) {
    if (!options.isPublishingEnabled()) {
      return;
    }
    for (int i = 0; i < events.length; i++) {
      LogRecord rec = new LogRecord(Level.INFO, "published {2} for service {0} (guaranteed {1})");
      rec.setLoggerName(publisher.getName());
      rec.setParameters(new Object[] {options.getServiceName(),
        Boolean.valueOf(options.isGuaranteedDelivery()), events[i]});
      publisher.log(rec);
    }
  }
}
