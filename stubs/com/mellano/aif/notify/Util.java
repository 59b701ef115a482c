/*
 * Stand-in for the AIF notify library (com.mellano.aif.notify): helpers for publication options.
 */
package com.mellano.aif.notify;

public final class Util {
  private Util() {
  }

  /**
   * @return a modifiable copy of the given options.
   */
  public static PublicationOptions modifiablePublicationOption(PublicationOptions options) {
    return new PublicationOptions(true, options.isGuaranteedDelivery(), options.getServiceName(),
      options.isPublishingEnabled(), options.getFilter());
  }
}
