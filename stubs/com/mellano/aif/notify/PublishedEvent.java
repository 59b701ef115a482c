/*
 * Stand-in for the AIF notify library (com.mellano.aif.notify): an event to publish. Whatever an
 * Exportable event converts itself into; it is published as it is.
 */
package com.mellano.aif.notify;

import java.io.Serializable;

public interface PublishedEvent extends Serializable {
}
