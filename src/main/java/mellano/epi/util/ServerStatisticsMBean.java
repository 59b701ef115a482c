/*
 * Extends Schedulable with a single method that returns the server statistics as one String.
 */
package mellano.epi.util;

import mellano.epi.management.Schedulable;

public interface ServerStatisticsMBean extends Schedulable{
    public String showStatistics();
}
