/*
 * Stand-in for the AIF notify library (com.mellano.aif.notify): the publisher configuration.
 * It holds the default options: publishing enabled, no guaranteed delivery, no service name and
 * no filter.
 */
package com.mellano.aif.notify;

public final class EventPublisherConfig {
  private static final EventPublisherConfig config = new EventPublisherConfig();

  private final PublicationOptions defaultOptions =
    new PublicationOptions(false, false, null, true, null);

  private EventPublisherConfig() {
  }

  public static EventPublisherConfig get() {
    return config;
  }

  public PublicationOptions getDefaultOptions() {
    return defaultOptions;
  }
}
