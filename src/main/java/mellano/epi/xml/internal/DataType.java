package mellano.epi.xml.internal;

import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * An abstract implementation of SimpleType to do most of the hard work.
 */

public abstract class DataType implements SimpleType {
    /**
     * Indexed by Facet.value; a value outside 0..9 throws ArrayIndexOutOfBoundsException.
     */
    private boolean []facets= new boolean[10];
    private String schemaTypeName = null;

    public DataType() {;}
    
    /**
     * Get the name of this schema element type.
     * @return: user defined name.
     */
    public String getSchemaTypeName() {
      return schemaTypeName;
    }

    /**
     * Set the name of the schema element type.
     * @param name: unique name for the schema element.
     */
    public void setSchemaTypeName(String name) {
      schemaTypeName = name;
    }
    

    /**
     * Serialize a simple type object as an XML fragment.
     * @param stream where the object should be serialized.
     * @param obj the object to be serialized.
     * @param encoding is the encoding scheme to use, can be null for on encoding.
     * @exception IllegalValueException the value is not permitted for this object type.
     */
    public void marshall(PrintStream stream, Object obj, XmlEncoding encoding)
    throws IllegalValueException {
        // A null obj writes nothing. Filtering happens before encoding, so the encoding sees
        // filtered text.
        if (obj != null)
        {
            if (encoding != null)
            {
                String s= String.valueOf(obj);
                s= XmlLayout.filter(s);
                s= encoding.encode(s);
                stream.print(s);
            } else {
                stream.print(XmlLayout.filter(String.valueOf(obj)));
            }
        }
    }
    /**
     * Serialize a simple type object as an XML fragment.
     * @param stream where the object is to be serialized.
     * @param obj the object to be serialized.
     * @param encoding is the encoding scheme to use, can be null for on encoding.
     * @exception IllegalValueException the value is not permitted for this object type.
     */
    public void marshall(OutputSource stream, Object obj, XmlEncoding encoding)
    throws IllegalValueException {
        // Same steps as the PrintStream overload; keep the two in step.
        if (obj != null)
        {
            if (encoding != null)
            {
                String s= String.valueOf(obj);
                s= XmlLayout.filter(s);
                s= encoding.encode(s);
                stream.print(s);
            } else {
                stream.print(XmlLayout.filter(String.valueOf(obj)));
            }
        }
    }
    /**
     * Get the text string for an object. The string may need to parsed by CDATA,
     * if it contains any special XML characters, such as '<', '/' or '&gt;'.
     * @param obj the object to be converted to a string.
     * @return The converted string.
     */
    public String toString(Object obj) {
        // Null gives null rather than the text "null" that String.valueOf would give.
        if (obj != null) {
            return XmlLayout.filter(String.valueOf(obj));
        } else {
            return null;
        }
    }
    /**
     * Set the constraints for this data type.
     * @param col A collection of constraints for this type.
     * @exception NullPointerException the collection is empty.
     * @exception ClassCastException the collection does not contain constraints,
     * @exception IllegalValueException an unexpected value was found.
     */
    public void setFacets(Collection col) throws NullPointerException,ClassCastException,IllegalValueException {
        // A null collection throws NullPointerException, and every element must be a Constraint.
        // The base setFacet rejects everything, so facets set before a failure stay applied.
        Iterator it= col.iterator();
        while (it.hasNext()) {
            Constraint fct= (Constraint)it.next();
            setFacet(fct.getType(), fct.getValue());
        }
    }
    /**
     * Get a collection of constraints for this data type.
     * @return Collection of constraints or empty collection if none.
     */
    public Collection getFacets() {
        // Always a new empty list, regardless of the facet flags.
        return new ArrayList();
    }
    /**
     * Sets a specific constraint for this data type.
     * @param fct the constraint to be set.
     * @param value the value to be given to the constraint.
     * @exception IllegalValueException an unexpected value was found.
     */
    public void setFacet(Facet fct, Object value) throws IllegalValueException {
        // The base type supports no facets; subclasses override this for the ones they accept.
        throw new IllegalValueException(Msg.def.get(Msg.expBadFacetCN, fct.toString(), getClass().getName()));
    }
    /**
     * Get all possible facets for this data type.
     * @param dataType: type to query for facets.
     * @return Collection of facets (as Integers) that can be remembered, or empty.
     */
    public static Collection getSupportedFacets(Class dataType) {
        Collection rtn= null;
        try
        {
            // getPossibleFacets must be public, static and take no parameters. The listed
            // reflective failures yield an empty collection.
            Method mth= dataType.getMethod("getPossibleFacets", (Class[])null);
            rtn=(Collection)mth.invoke(null,(Object[])null);  // static method <--
        } catch (IllegalAccessException e) {
            rtn= new ArrayList();
        } catch (IllegalArgumentException e) {
            rtn= new ArrayList();
        } catch (InvocationTargetException e) {
            rtn= new ArrayList();
        } catch (NoSuchMethodException e) {
            rtn= new ArrayList();
        } catch (SecurityException e) {
            rtn= new ArrayList();
        }
        return rtn;
    }
    /**
     * Clears a setting for a facet.
     * @param facet is the facets to clear.
     */
    public void clearFacetFlag(Facet facet) {
        facets[facet.value]= false;
    }
    /**
     * Gets a setting for a facet.
     * @param facet is the facets to get settings for.
     * @return setting of facet (boolean true/false).
     */
    public boolean getFacetFlag(Facet facet) {
        return facets[facet.value];
    }
    /**
     * Sets a facet for this data type.
     * @param facet the facet to set.
     * @param flag the flag to set as boolean.
     */
    protected void setFacetFlag(Facet facet, boolean flag) {
        facets[facet.value]= flag;
    }
    /**
     * Test whether an object contains data, this may be some string length
     * for a string type, or zero integer value, and so on.
     * @param obj
     * @return true if the object contains data, false otherwise.
     */
    public boolean hasData(Object obj) { return true; }
    /**
     * Convert the given string into an object of a specified data type.
     * @param value the string value to convert.
     * @return an object of the type.
     * @exception IllegalValueException the string could not be converted.
     */
    public Object convert(String value) throws IllegalValueException {
        // The base returns the text unchanged; subclasses parse it into their type.
        return value;
    }

}  // end class
