/*
 * Base holder that keeps the Service which the subclasses' looked-up items belong to.
 */
package mellano.epi.configuration.conversion;

import mellano.epi.management.intermediate.Service;

abstract class ServiceHelper
{
    private final Service m_service;

    ServiceHelper(Service service)
    {
        m_service = service;
    }

    public Service getService()
    {
        return m_service;
    }
}
