/*
 * Stand-in for the AIF notify library (com.mellano.aif.notify): the options of a publication.
 * The options handed out by EventPublisherConfig are read-only; Util.modifiablePublicationOption
 * gives a copy that may be changed.
 */
package com.mellano.aif.notify;

import java.io.Serializable;

public class PublicationOptions implements Serializable {
  private static final long serialVersionUID = 1L;

  private final boolean modifiable;
  private boolean guaranteedDelivery;
  private String serviceName;
  private boolean publishingEnabled;
  private Object filter;

  PublicationOptions(boolean modifiable, boolean guaranteedDelivery, String serviceName,
    boolean publishingEnabled, Object filter) {
    this.modifiable = modifiable;
    this.guaranteedDelivery = guaranteedDelivery;
    this.serviceName = serviceName;
    this.publishingEnabled = publishingEnabled;
    this.filter = filter;
  }

  public boolean isGuaranteedDelivery() {
    return guaranteedDelivery;
  }

  public void setGuaranteedDelivery(boolean guaranteedDelivery) {
    checkModifiable();
    this.guaranteedDelivery = guaranteedDelivery;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    checkModifiable();
    this.serviceName = serviceName;
  }

  public boolean isPublishingEnabled() {
    return publishingEnabled;
  }

  public Object getFilter() {
    return filter;
  }

  private void checkModifiable() {
    if (!modifiable) {
      throw new UnsupportedOperationException("read-only publication options");
    }
  }
}
