/*
 * Static lookups over the intermediate model: finding which field of a Service holds a named
 * Property, mapping a Property's declared value type to a Java class, renaming configuration keys
 * to property names, and wrapping known Service attributes. findPropertyType chains
 * findFieldProperty and getValueTypeClass, so a property name resolves to a class in one call. The
 * results are returned as the small ServiceFieldProperty and ServiceAtr holder objects, which keep
 * the owning Service together with the matched field, property or attribute.
 */
package mellano.epi.configuration.conversion;

import mellano.epi.configuration.conversion.model.Encrypted;
import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.management.intermediate.Field;
import mellano.epi.management.intermediate.Property;
import mellano.epi.management.intermediate.Service;
import mellano.epi.management.intermediate.Utility;
import mellano.epi.management.intermediate.types.ValueTypeEnum;
import mellano.epi.reflect.Attribute;
import mellano.epi.util.TypedCollection;

import java.util.Iterator;

public class NodeHelper extends Utility
{
    /**
     * Returns null for a null property or for any value type without a case below; password types
     * map to Encrypted rather than String.
     */
    public static Class getValueTypeClass(Property p)
    {
        if (p == null)
            return null;

        ValueTypeEnum apmType = ValueTypeEnum.valueOf( p.getType() );

        Class clazz = null;
        switch (apmType.value)
        {
            case ValueTypeEnum._BooleanEnumValCN:
                clazz = Boolean.class;
                break;
            case ValueTypeEnum._ByteEnumValCN:
                clazz = Byte.class;
                break;
            case ValueTypeEnum.CharacterEnumValCN:
                clazz = Character.class;
                break;
            case ValueTypeEnum._ClassEnumValCN:
                clazz = Class.class;
                break;
            case ValueTypeEnum._DoubleEnumValCN:
                clazz = Double.class;
                break;
            case ValueTypeEnum._FloatEnumValCN:
                clazz = Float.class;
                break;
            case ValueTypeEnum.IntegerEnumValCN:
                clazz = Integer.class;
                break;
            case ValueTypeEnum._LongEnumValCN:
                clazz = Long.class;
                break;
            case ValueTypeEnum.PasswordEnumValCN:
                clazz = Encrypted.class;
                break;
            case ValueTypeEnum._ShortEnumValCN:
                clazz = Short.class;
                break;
            case ValueTypeEnum.StringEnumValCN:
                clazz = String.class;
                break;
            default:
                break;
        }
        return clazz;
    }

    /**
     * Returns null when no field of the service declares the property; the argument checks of
     * findFieldProperty still throw for null inputs.
     */
    public static Class findPropertyType(Service service, String propertyName)
    {
        ServiceFieldProperty sfp = findFieldProperty(service, propertyName);
        return (sfp != null) ? getValueTypeClass(sfp.getProperty()) : null;
    }

    /**
     * Fields are searched in the order of the service's field collection and the first field
     * holding the property wins, so a duplicate name in a later field is never returned; null is
     * returned when nothing matches.
     */
    public static ServiceFieldProperty findFieldProperty(Service service, String propertyName)
    {
        ServiceFieldProperty sfp = null;
        Property p = null;

        if (service == null)
            throw new EpiIllegalArgumentException("service");
        if (propertyName == null)
            throw new EpiIllegalArgumentException("propertyName");

        TypedCollection fields = service.getFieldList().getField();
        Iterator itr = fields.iterator();
        while (itr.hasNext())
        {
            Field field = (Field) itr.next();
            p = Utility.findFieldProperty(field, propertyName);
            if (p != null)
            {
                sfp = new ServiceFieldProperty(service, field, p);
                break;
            }
        }

        return sfp;
    }

    /**
     * Maps fixed lowercase keys to property names, for example "enabled" to "IsEnabled" and
     * "class" to "ClassName"; any other key, such as "foo", comes back unchanged, and null returns
     * null.
     */
    public static String getPropertyNameFromKey(String key)
    {
        if (key == null)
            return key;

        String retval = key;
        if (key.equals("delay"))
            retval = "Delay";
        else if (key.equals("auto-start"))
            retval = "AutoStart";
        else if (key.equals("verbose"))
            retval = "Verbose";
        else if (key.equals("enabled"))
            retval = "IsEnabled";
        else if (key.equals("period"))
            retval = "Period";
        else if (key.equals("iterations"))
            retval = "Iterations";
        else if (key.equals("name"))
            retval = "Name";
        else if (key.equals("domainName"))
            retval = "DomainName";
        else if (key.equals("class"))
            retval = "ClassName";
        else if (key.equals("description"))
            retval = "Description";

        return retval;
    }

    /**
     * Recognizes only the five Service attributes compared below and returns null for any other
     * name; name must be non-null because it is dereferenced directly, while service is passed
     * through unchecked.
     */
    public static ServiceAtr findServiceAtr(Service service, String name)
    {
        ServiceAtr retval = null;
        Attribute atr = null;

        if (name.equals(ApmAtrs.Service_ClassNameCN.getName()))
            atr = ApmAtrs.Service_ClassNameCN;
        else if (name.equals(ApmAtrs.Service_DescriptionCN.getName()))
            atr = ApmAtrs.Service_DescriptionCN;
        else if (name.equals(ApmAtrs.Service_DomainNameCN.getName()))
            atr = ApmAtrs.Service_DomainNameCN;
        else if (name.equals(ApmAtrs.Service_NameCN.getName()))
            atr = ApmAtrs.Service_NameCN;
        else if (name.equals(ApmAtrs.Service_TypeCN.getName()))
            atr = ApmAtrs.Service_TypeCN;

        if (atr != null)
            retval = new ServiceAtr(service, atr);

        return retval;
    }
}
