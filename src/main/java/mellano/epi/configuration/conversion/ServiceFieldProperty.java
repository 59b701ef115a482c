/*
 * Adds to the Service and Property pair the Field in which NodeHelper.findFieldProperty found that
 * property.
 */
package mellano.epi.configuration.conversion;

import mellano.epi.management.intermediate.Field;
import mellano.epi.management.intermediate.Property;
import mellano.epi.management.intermediate.PropertyListType;
import mellano.epi.management.intermediate.Service;
import mellano.epi.util.TypedCollection;

class ServiceFieldProperty extends ServiceProperty
{
    private final Field m_field;

    ServiceFieldProperty(Service service, Field field, Property property)
    {
        super(service, property);
        m_field = field;
    }

    public Field getField()
    {
        return m_field;
    }

    /**
     * A non-array field counts as a group only when its property list holds at least two
     * properties; array fields are never groups.
     */
    public boolean isFieldGroup()
    {
        boolean retval = false;
        if (m_field.getIsArray() == false)
        {
            PropertyListType plt = m_field.getPropertyList();
            TypedCollection coll = plt.getProperty();
            retval = (coll != null) && (coll.size() > 1);
        }
        return retval;
    }
}
