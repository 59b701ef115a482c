package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.xmldatastore.XmlDataStoreManager;
import mellano.epi.reflect.Persistent;
import mellano.epi.reflect.ValueMapFilter;
import mellano.epi.xml.XmlElement;

/**
 * This utilies class is used to enable the xml data mapping.
 */
public final class FilterUtility implements ValueMapFilter
{
    /**
     * The field is static, so one manager is shared by every user of this class.
     */
    private static XmlDataStoreManager _manager=null;

    /**
     * Constructor for the FilterUtility object
     */
    private FilterUtility()
    {
    }

    /**
     * Sets the Manager field of the FilterUtility class
     *
     * @param  manager  The new Manager value
     */
    public static void setXmlDataStoreManager(XmlDataStoreManager manager)
    {
        // Each call replaces any manager set earlier; null is accepted as given.
        _manager = manager;
    }

    /**
     * Mapping hook; does nothing.
     *
     * @param  fromObj  The source object
     * @param  toObj    The target object
     */
    public static void symbolicMap(Object fromObj, Object toObj)
    {
    }

    /**
     * Mapping hook; does nothing.
     *
     * @param  fromObj  The source object
     * @param  toObj    The target object
     */
    public static void selectFirst(Object fromObj, Object toObj)
    {
    }


    /**
     * Mapping hook; does nothing.
     *
     * @param  fromObj  The source object
     * @param  toObj    The target element
     */
    public static void selectFirst(Persistent fromObj, XmlElement toObj)
    {
    }



}
