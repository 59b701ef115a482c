/*
 * Pairs a Service with one of its reflective attributes, as produced by NodeHelper.findServiceAtr.
 */
package mellano.epi.configuration.conversion;

import mellano.epi.management.intermediate.Service;
import mellano.epi.reflect.Attribute;

class ServiceAtr extends ServiceHelper
{
    private final Attribute m_attribute;

    ServiceAtr(Service service, Attribute atr)
    {
        super(service);
        m_attribute = atr;
    }

    public Attribute getAttribute()
    {
        return m_attribute;
    }
}
