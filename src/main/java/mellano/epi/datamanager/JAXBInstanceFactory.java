package mellano.epi.datamanager;

import mellano.epi.reflect.InstanceFactory;

/**
 * The JAXBInstanceFactory implements the InstanceFactory
 *
 */
public class JAXBInstanceFactory extends mellano.core.mapping.JAXBInstanceFactory
  implements InstanceFactory
{}
