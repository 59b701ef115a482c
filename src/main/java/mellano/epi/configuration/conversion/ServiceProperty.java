/*
 * Pairs a Service with one of its properties; ServiceFieldProperty adds the containing field.
 */
package mellano.epi.configuration.conversion;

import mellano.epi.management.intermediate.Property;
import mellano.epi.management.intermediate.Service;

class ServiceProperty extends ServiceHelper
{
    private final Property m_property;

    ServiceProperty(Service service, Property property)
    {
        super(service);
        m_property = property;
    }

    public Property getProperty()
    {
        return m_property;
    }
}
