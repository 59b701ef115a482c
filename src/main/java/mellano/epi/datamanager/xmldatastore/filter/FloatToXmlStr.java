package mellano.epi.datamanager.xmldatastore.filter;

import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.xmldatastore.XmlValueMap;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.util.JdkCompatibilityHelperFactory;

import java.text.ParseException;
import java.util.HashMap;

// This class object is to make float-to-string and string-to-float transformation
//
public class FloatToXmlStr extends XmlApplier {

    /**
     * One applier is cached per converter, looked up by the converter's equals and hashCode.
     * Entries are never removed, so each cached applier and its converter stay referenced for the
     * life of this class.
     */
    private static final HashMap objects = new HashMap();

    /**
     *
     * Get the Float <--> String transformation object
     *
     * @converter the formatters needed for the transformation
     *
     * @return Float <--> String transformation object
     */

    public static synchronized FloatToXmlStr getInstance(XmlConverterManager converter) {
        // A null converter is accepted as a key, but the applier cached for it throws
        // NullPointerException on its first number conversion.
        FloatToXmlStr filter = (FloatToXmlStr)objects.get(converter);
        if (filter == null) {
            filter = new FloatToXmlStr(converter);
            objects.put(converter, filter);
        }
        return filter;
    }

    protected FloatToXmlStr(XmlConverterManager converter) {
        super(converter);
    }

    /**
     *
     * intermediate attribute --> String ==> domain object --> float
     *
     * @param vm the meta data to map the data object data into this object
     * @param fromObj the intermediate object that is the source of transformation
     * @param toObj the domain-object-to-be that is the destination of transformation
     *
     * @return true if the transformation was performed, false otherwise
     *
     * @exception DataMapException in case of corrupted data
     */
    public boolean intermediateToDomain(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {

        // Only the first intermediate and the first biz attribute of the map are used. An empty
        // attribute array throws ArrayIndexOutOfBoundsException.
        final AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();

        final String str = (String)intAss.get(fromObj);

        // A null or empty string leaves the target float untouched and still returns true, so the
        // caller treats the mapping as done.
        if (str != null && str.length()>0) {

            final AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();

            Number numObj = null;
            try {
                numObj = converter.getNumberFormat().parse(str);
            } catch (ParseException pe) {
                // Parse failures surface as DataMapException with the ParseException kept as the
                // cause.
                throw new DataMapException(pe.getMessage(), pe);
            }
            // The box and unbox do not change the value. The float kept is the nearest float to
            // the parsed number, so "0.1" is held as about 0.100000001 rather than exactly 0.1.
            dmAss.setFloat(toObj, ((Float)(numObj.floatValue())).floatValue());
        }
        return true;
    }

    /**
     *
     * intermediate attribute --> String ==> biz object --> float
     *
     * @param vm the meta data to map the data object data into this object
     * @param fromObj the intermediate object that is the source of transformation
     * @param toObj the biz-object-to-be that is the destination of transformation
     *
     * @return true if the transformation was performed, false otherwise
     *
     * @exception DataMapException in case of corrupted data
     */

    public boolean intermediateToBiz(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {
        return intermediateToDomain(vm, fromObj, toObj);
    }

    /**
     *
     * domain object --> float ==> intermediate attribute --> String
     *
     * @param vm the meta data to map the data object data into this object
     * @param fromObj the domain object that is the source of transformation
     * @param toObj the intermediate-object-to-be that is the destination of transformation
     *
     * @return true if the transformation was performed, false otherwise
     *
     * @exception DataMapException in case of corrupted data
     */
    public boolean domainToIntermediate(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {

        final AttributeAccessor dmAss = vm.getBizAtrs()[0].getAccessor();
        final AttributeAccessor intAss = vm.getIntermediateAtrs()[0].getAccessor();

        // The value is read as a primitive, so there is no null case here and every call writes a
        // string, zero included.
        final float floatVal = dmAss.getFloat(fromObj);

        final String str = converter.getNumberFormat().format(floatVal);

        intAss.set(toObj, str);
        return true;
    }

    /**
     *
     * biz object --> float ==> intermediate attribute --> String
     *
     * @param vm the meta data to map the data object data into this object
     * @param fromObj the biz object that is the source of transformation
     * @param toObj the intermediate-object-to-be that is the destination of transformation
     *
     * @return true if the transformation was performed, false otherwise
     *
     * @exception DataMapException in case of corrupted data
     */
    public boolean bizToIntermediate(final XmlValueMap vm, final Object fromObj, final Object toObj) throws DataMapException {
        return domainToIntermediate(vm, fromObj, toObj);
    }


    /**
     *
     * biz attribute --> float ==> intermediate attribute --> String
     *
     * @param fromAtr the biz attribute that is the source of transformation
     *
     * @return the resulted String
     *
     * @exception DataMapException in case of corrupted data
     */
    public Object toXmlData(final Object fromAtr) throws DataMapException {
        final Object res;
        // Only an exact Float is formatted. A Double, an Integer or null returns null rather than
        // being converted.
        if (fromAtr instanceof Float) {
            final float num = ((Float)fromAtr).floatValue();
            res = converter.getNumberFormat().format(num);
        } else {
            res = null;
        }
        return res;
    }

    /**
     *
     * biz attribute --> float ==> intermediate attribute --> String
     *
     * @param fromAtr the biz attribute that is the source of transformation
     * @param intType the type of the intermediate attribute that is the destination of transformation
     *
     * @return the resulted String
     *
     * @exception DataMapException in case of corrupted data
     */
    public Object toXmlData(final Object fromAtr, final Class intType) throws DataMapException {
        // intType is ignored, so the result is the same as the one-argument form.
        return toXmlData(fromAtr);
    }

    /**
     *
     * intermediate attribute --> String ==> biz attribute float
     *
     * @param fromAtr the intermediate attribute that is the source of transformation
     *
     * @return the resulted float
     *
     * @exception DataMapException in case of corrupted data
     */
    public Object toBizData(final Object fromAtr) throws DataMapException {
        final Object res;
        // Unlike intermediateToDomain there is no empty-string check, so "" reaches the parser.
        // Any non-String input, null included, returns null.
        if (fromAtr instanceof String) {

            Number numObj = null;
            try {
                numObj = converter.getNumberFormat().parse((String)fromAtr);
            } catch (ParseException pe) {
                throw new DataMapException(pe.getMessage(), pe);
            }

            // The value is narrowed to float before it is handed to the helper, so a parsed Double
            // of 1e40 becomes Infinity.
            res = JdkCompatibilityHelperFactory.get().makeFloat(numObj.floatValue());
        } else {
            res = null;
        }
        return res;
    }

    /**
     *
     * intermediate attribute --> String ==> biz attribute float
     *
     * @param fromAtr the intermediate attribute that is the source of transformation
     * @param bizType the type of the biz attribute that is the destination of transformation
     *
     * @return the resulted  float
     *
     * @exception DataMapException in case of corrupted data
     */
    public Object toBizData(final Object fromAtr, final Class bizType) throws DataMapException {
        // bizType is ignored.
        return toBizData(fromAtr);
    }

}
