package mellano.epi.xml.internal;

import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.xml.DatXmlTransformer;
import mellano.epi.xml.IllegalValueException;

import java.util.Collection;
import java.util.HashMap;

/**
 * Standard utilties and prototype for XML serializer.
 */

public abstract class DatWriter implements DatElementStrings {
    /**
     * Current indent in tabs; left() keeps it from going below zero.
     */
    private int amt= 0;
    protected HashMap map= null;

    /**
     * Create this XML Serializer.
     */
    public DatWriter() {
        map= new HashMap();
    }

    /**
     * Indent to the right by the specified number of tabs.
     * @param n: number of tab stops.
     */
    public void right(int n) { amt+= n; }
    /**
     * Indent to the right by two tabs.
     */
    public void right() { right(2); }
    /**
     * Indent to the left by the specified number of tabs, never below zero.
     * @param n: number of tab stops.
     */
    public void left(int n) { amt-= n;
    // Clamping means left(5) at 2 tabs gives 0, and a later right(2) gives 2, not -1.
    if (amt<0) amt= 0; }
    /**
     * Indent to the left by two tabs.
     */
    public void left() { left(2); }
    /**
     * Get the number of tabs that the line should be indented.
     * @return the number of tabs currently set for indenting.
     */
    public int getTabs() { return amt; }
    /**
     * Test whether an object is an instance of a collection.
     * @param type: object to test.
     * @return true if it is an instance of a collection, false otherwise.
     */
    protected boolean isCollection(Object type) {
        boolean rtn= false;
        // A null argument gives false, since instanceof is false for null.
        if (type instanceof Collection) rtn= true;
        return rtn;
    }
    /**
     * Get primary key for a serializable object.
     * @param obj: object to be serialized.
     * @return:
     *  - if the object is a business object, then the value of the object PK
     *  - if the object is a XML transformer, then the value of XML ID parameter
     *  - otherwise the class hash code and the object hash code, joined by a dot
     */
    protected String getPrimeKey(Object obj) {
        // The order matters: an object that is both a business object and a DatXmlTransformer uses
        // its primary key. The fallback, e.g. class hash 1234 and object hash 99, gives "1234.99".
        // Hash codes can collide, so this key is not guaranteed unique. A null obj reaches the
        // fallback and throws NullPointerException.
        if (obj instanceof BusinessObject) {
            return ((BusinessObject)obj).getPrimaryKey().toString();
        } else if (obj instanceof DatXmlTransformer) {
            return ((DatXmlTransformer)obj).getXmlId();
        } else {
            StringBuffer buf= new StringBuffer();
            buf.append(obj.getClass().hashCode()).append(".");
            buf.append(obj.hashCode());
            return buf.toString();
        }
    }
    /**
     * Get the class name for a given serializable object. If the object auto-maps to
     * XML export/import then if is **must** implement DatXmlTransformer.
     * @param obj: object to get the class name for.
     * @return the name of the class used to persist the object.
     */
    protected String getClassName(Object obj) {
        // A transformer's own class name takes precedence over the runtime class, so a reader
        // resolves the persisted name.
        if (obj instanceof DatXmlTransformer) {
            return ((DatXmlTransformer)obj).getClassName();
        } else {
            return obj.getClass().getName();
        }
    }
    //------------------------------------------
    // INTERFACE METHODS TO BE IMPLEMENTED
    //------------------------------------------
    /**
     * Starting point for serializing an object into streaming XML.
     */
    protected abstract void start();
    /**
     * Ending point for serializing an object into streaming XML.
     */
    public abstract void end();
    /**
     * Output a key,value pair to the stream.
     * @param name: name of attribute, e.g. MAC
     * @param value: A legal printable string.
     */
    public void writeAttr(String name) { writeAttr(name, null); }
    /**
     * The one-argument form passes a null value, so implementations must accept null.
     */
    public abstract void writeAttr(String name, String value);
    /**
     * Start writing an item in a collection list or item of an array.
     */
    public abstract void writeItem();
    /**
     * Write out a full list.
     * @param name: the name of the collection element
     * @param items: the items to write out for the collection
     */
    public abstract void writeList(String name, Collection items);
    /**
     * Write a reference to a business object, using only its primary key.
     * @param className: the business object type, e.g. Email.
     * @param primeKey: the value for the object primary key.
     * @param id: the XML ID handle for the object, may be null.
     * @param extClass: the name of the class used for persistence, e.g. MyMail_d
     * @param prop: name of the object attribute.
     */
    public abstract void writeObjRef(AttributeAccessor prop, String className, String primeKey, String id, String extClass);
    /**
     * Write a list of items out as a map with key/value entries.
     * @param prop: Meta data for attribute.
     * @param container: the array or map to write out to the stream.
     * @param items: the items in the array or map.
     */
    protected abstract void writeMap(AttributeAccessor prop, Object container, Collection items);
    /**
     * Write a list of items out as an array.
     * @param prop: Meta data for attribute.
     * @param container: the array or map to write out to the stream.
     * @param items: the items in the array or map.
     */
    protected abstract void writeArray(AttributeAccessor prop, Object container, Collection items);
    /**
     * Output an unknown type as XML (may be a business object or other type)
     * @param type: the class type for the object.
     * @param data: the data to be output.
     * @param items: items for a collection or array type
     * @exception IllegalValueException: unable do output the data
     */
    protected abstract void output(Class type, Object data, Collection items) throws IllegalValueException;
    /**
     * Output the value of a primitive Java type (String, Long, Boolean, Integer, etc)
     * @param type: the class type for the object.
     * @param data: the data to be output.
     * @exception IllegalValueException: unable do output primitive type
     */
    protected abstract void writePrimitive(Class type, AttributeAccessor prop, Object data) throws IllegalValueException;
    /**
     * Output the value of any Java type.
     * @param type: the class type for the object.
     * @param data: the data to be output.
     * @param items: items for a collection or array type
     * @exception IllegalValueException: unable do output object type
     */
    protected abstract void output(Class type, AttributeAccessor prop, Object data, Collection items) throws IllegalValueException;
    /**
     * Write out object or value to the current XML stream.
     * @param data: anything from a null value to an object graph.
     * @exception IllegalValueException: invalid value for an attribute
     */
    public abstract void write(Object data) throws IllegalValueException;
}
