/*
 * Management view of the DataMap service: maps, mapped classes and XML files read.
 */
package mellano.epi.datamanager;

import mellano.epi.management.Configurable;

public interface DataMapServiceMBean
    extends Configurable
{
    String[] getDataMaps ();
    String[] getMappedClasses ();
    String[] getXmlFiles ();
}
