/*
 * Rebuilds objects from an XML data stream by turning class names and key text into instances and
 * filling their attributes through AttributeAccessor and formatters from FormatFactory. Business
 * objects are resolved by primary key through the cache, encoded-string and domain types by code,
 * and any other class by its no-arg constructor. Collection and array attributes are filled
 * through a stack of DatList buffers. For arrays, a parallel index stack holds the next slot to
 * write. Callers must open a list or array before sending its element values and close it
 * afterwards with endList, which writes the buffer back to the holder where needed.
 */
package mellano.epi.xml.internal;

import mellano.epi.domains.Domain;
import mellano.epi.domains.EncodedStringType;
import mellano.epi.reflect.Attachment;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.reflect.BadAccessException;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.CacheUtility;
import mellano.epi.util.ClassUtil;
import mellano.epi.util.JdkCompatibilityHelperFactory;
import mellano.epi.util.ListSet;
import mellano.epi.util.UniqueList;
import mellano.epi.xml.BadCollectionException;
import mellano.epi.xml.CreateException;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.MissAttrException;
import mellano.epi.xml.format.FormatFactory;
import mellano.epi.xml.format.Formatter;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * A parser for XML data stream exported from business object.
 */

public class DatReader implements DatElementStrings {
    private boolean validation = false;
    /**
     * Passed to every exception this class raises so the failure names its input; stays null until
     * setSource is called.
     */
    private String source = null;
    /**
     * The top entry is the next array slot of the array being filled; each array write pops it and
     * pushes the following slot.
     */
    private Stack indexStack = new Stack();
    /**
     * Holds the open DatList buffers with the innermost collection or array on top; currentList
     * and the array setters work on that top entry.
     */
    private Stack listStack = new Stack();
    /**
     * Created once in the constructor and used for every formatter lookup except those in
     * setArray.
     */
    private FormatFactory fact = null;

    /**
     * Create this XML reader.
     */
    public DatReader() {
        fact = FormatFactory.create();
    }

    protected void pushIndex(int ndx) {
        indexStack.push(JdkCompatibilityHelperFactory.get().makeInteger(ndx));
    }

    /**
     * An empty stack prints a warning and yields 0, so an array write with no pushed index starts
     * at slot 0 instead of failing.
     */
    protected int popIndex() {
        if (indexStack.empty())
        {
            System.out.println(Msg.def.get(Msg.msgDRStackUfCN));
            return 0;
        }

        Integer rtn = (Integer)indexStack.pop();
        return rtn.intValue();
    }
    /**
     * Get the validation flag for this parser.
     * @return Validation
     */
    public boolean getValidation() { return validation; }
    /**
     * Set the validation flag for this parser.
     * @param value
     */
    public void setValidation(boolean value) { validation = value; }
    /**
     * Get the source name for this parser's current input.
     * @return the  source name.
     */
    public String getSource() { return source; }
    /**
     * Set the source name for this parser's current input.
     * @param aSource: file name or URL.
     */
    protected void setSource(String aSource) { source = aSource; }

    /**
     * Counts slashes by cutting the string at its last slash until none is left, e.g. "a/b/c"
     * becomes "a/b", then "a", and the result is 2.
     */
    protected int countSep(String str) {
        int rtn = 0;
        String tmp = str;
        while (tmp.indexOf("/") != -1) {
            tmp = tmp.substring(0, tmp.lastIndexOf("/"));
            rtn++;
        }
        return rtn;
    }

    /**
     * Removes up to num trailing slash-separated segments, e.g. "a/b/c" with 1 gives "a/b" and
     * with 5 gives "a"; num of zero or less returns the string unchanged.
     */
    protected String chop(String str, int num) {
        String tmp = str;
        for (int ndx = 0; ndx < num; ndx++) {
            if (tmp.indexOf("/") != -1) {
                tmp = tmp.substring(0, tmp.lastIndexOf("/"));
            } else {
                break;
            }
        }
        return tmp;
    }

    /**
     * Finds the key attribute from the class's PrimaryKey attachment and learns the key type from
     * the matching getter. It then decodes the text into that type and asks CacheUtility for the
     * object, which may be null.
     */
    private Object getObjectFromPrimeKey(Class dom, String pkey)
    throws CreateException {
        Object rtn = null;

        // If more than one attachment is named PrimaryKey, the first one the iterator returns is
        // used.
        Collection atchs = Attachment.findAttachments(dom);

        String pkAtrName = null;
        for (Iterator ndx = atchs.iterator(); ndx.hasNext();) {
            Attachment atch = (Attachment)ndx.next();
            if (atch.getName().equals("PrimaryKey")) {
                pkAtrName = atch.getValue();
                break;
            }
        }

        // definitely because the domain has no PK!!!
        if (pkAtrName == null)
        {
            throw new CreateException(Msg.def.get(Msg.expBadPKAtachCN, dom.getName()));
        }

        Class type = null;
        // The attachment value is used verbatim, so "Id" gives "getId"; its case is not adjusted.
        String getName = "get" + pkAtrName;

        boolean found = false;
        // Only public methods, inherited ones included, are seen; a protected or private getter
        // leaves type null.
        Method[] mth = dom.getMethods();  // only public !!!
        // The search stops at the first public, non-static, no-argument method with the getter
        // name.
        for (int ndx = 0; ndx < mth.length && found == false; ndx++) {
            Class[] parms = mth[ndx].getParameterTypes();
            String mthName = mth[ndx].getName();
            if (!Modifier.isStatic(mth[ndx].getModifiers()) && parms.length < 1)
            {
                if (mthName.equals(getName))
                {
                    type = mth[ndx].getReturnType();
                    found  = true;
                }
            }
        }

        try {
            // Thrown inside the try block, so the catch below rewraps it and the specific message
            // travels as the cause.
            if (type == null) throw new CreateException(Msg.def.get(Msg.expUnkPkTypeCN, pkAtrName, dom.getName()) + ' ' + getName);
            Formatter fmt = fact.getFormatter(type.getName());
            Serializable key = null;
            if (fmt != null) {
                // The decoded value must be Serializable; a ClassCastException is wrapped by the
                // catch below like any other failure.
                key = (Serializable) fmt.decode(pkey);
            } else {
                // With no formatter for the key type, a public static valueOf(String) is looked up
                // on the key type and invoked with no target.
                Class[] parms = { String.class };
                Method valueOf  = type.getMethod("valueOf", parms);
                Object[] op = { pkey };
                key = (Serializable) valueOf.invoke(null, op);
            }

            rtn = CacheUtility.findOrLoad(dom, key, 0L);
        }
        catch (Exception e) {
            throw new CreateException(dom.getName(), e, getSource());
        }

        return rtn;
    }

    protected Class getClass(String name)
    throws ClassNotFoundException {
        return ClassUtil.safeForName(name);
    }

    /**
     * Chooses how to build the instance by assignability, tested in order: business objects by
     * primary key, then encoded strings and domains by code. Any other class gets a new instance
     * from its accessible no-arg constructor, and pk is ignored.
     */
    protected Object getInstance(String name, String pk)
    throws ClassNotFoundException, CreateException {
        Class cls = getClass(name);
        Object rtn = null;
        try {
            if (BusinessObject.class.isAssignableFrom(cls)) {
                rtn = getObjectFromPrimeKey(cls, pk);
                // A key that finds no cached or loadable object is reported as an error rather
                // than returned as null.
                if (rtn == null)
                    throw new CreateException(Msg.def.get(Msg.expBadBusinessObjCN, pk, cls.getName()));
            } else if (EncodedStringType.EncodedString.class.isAssignableFrom(cls)) {
                rtn = EncodedStringType.findByCode(cls, pk);
                if (rtn == null)
                    throw new CreateException(Msg.def.get(Msg.expBadDomainCN, pk, cls.getName()));
            } else if (Domain.class.isAssignableFrom(cls)) {
                rtn = EncodedStringType.findByCode(cls, pk);
                if (rtn == null)
                    throw new CreateException(Msg.def.get(Msg.expBadDomainCN, pk, cls.getName()));
            } else {
                // Instantiation and access failures from this call are rethrown below as
                // CreateException with the class name.
                rtn = cls.newInstance();
            }
        }
        catch (InstantiationException ex) { throw new CreateException(name, ex, getSource()); }
        catch (IllegalAccessException ex) { throw new CreateException(name, ex, getSource()); }
        return rtn;
    }

    /**
     * Closing with no open list does nothing; otherwise the innermost buffer is popped and
     * finished, which may assign it to the attribute.
     */
    protected void endList() {
        if (!listStack.empty()) {
            DatList dat = (DatList)listStack.pop();
            dat.end();
        }
    }

    /**
     * The DatList constructor decides the buffer kind and may throw when a plain holder's
     * collection attribute is null.
     */
    protected void startList(AttributeAccessor prop, Object obj) throws IllegalValueException {
        listStack.push(new DatList(prop, obj));
    }

    /**
     * len is the minimum array size; an existing array of at least that length is reused.
     */
    protected void startArray(AttributeAccessor prop, Object obj, int len) throws IllegalValueException{
        listStack.push(new DatList(prop, obj, len));
    }

    /**
     * Returns null when no list is open; value setters that expect a list then fail on the null.
     */
    protected DatList currentList() {
        if (!listStack.empty()) {
            return (DatList)listStack.peek();
        }
        return null;
    }

    /**
     * Only String attributes are changed, and they become ""; attributes of other types keep their
     * value.
     */
    protected void setEmptyValue(String tag, Object obj, String mkey)
    throws MissAttrException {
        try {
            AttributeAccessor prop;
            Class attCls;
            // A Class object as holder means the attribute is looked up on that class itself, for
            // static attributes, and not on java.lang.Class.
            if (obj.getClass() == Class.class) {
                attCls = (Class)obj;
            } else {
                attCls = obj.getClass();
            }
            prop = AttributeAccessor.find(attCls, tag);
            if (prop.getType() == String.class) prop.set(obj, "");
        }
        catch (BadAccessException e) {
            throw new MissAttrException(Msg.def.get(Msg.expMissCN, e.getMessage()), e, getSource());
        }
    }

    /**
     * Stores an already-built value, such as a nested object. The value goes into the open list
     * for collections, into the map under mkey, or into the next array slot; otherwise it is set
     * directly. A null holder is ignored.
     */
    protected void setValue(String tag, Object value, Object obj, String mkey)
    throws MissAttrException, BadCollectionException, IllegalValueException {
        AttributeAccessor prop = null;

        if (obj == null) return;

        try {
            Class attCls;
            if (obj.getClass() == Class.class) {
                attCls = (Class)obj;
            } else {
                attCls = obj.getClass();
            }
            prop = AttributeAccessor.find(attCls, tag);
            // Collection elements go into the innermost DatList buffer rather than the attribute,
            // and reach the holder only when endList runs.
            if (prop.isCollection() || prop.isSet() || prop.isList()) {
                DatList cur = currentList();
                cur.add(value);
            } else if (prop.isMap() && mkey != null) {
                Map col = (Map)prop.get(obj);
                // The map is never created here, so the holder must already hold one.
                if (col == null) throw new IllegalValueException(Msg.def.get(Msg.expBadCollectionCN));
                col.put(mkey, value);
            } else if (prop.isArray()) {
                // E.g. a popped index of 2 writes slot 2 of the open array and pushes 3 for the
                // next element.
                int ndx = popIndex();
                DatList cur = currentList();
                Array.set(cur.getTarget(), ndx, value);
                pushIndex(ndx + 1);
            } else {
                prop.set(obj, value);
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new BadCollectionException(obj.getClass() + "." + ((prop == null)? "Unknown prop":prop.getName()), e, getSource());
        }
        catch (NullPointerException e) {
            throw new BadCollectionException(obj.getClass() + "." + ((prop == null)? "Unknown prop":prop.getName()) + " > " + String.valueOf(value) + " :", e, getSource());
        }
        catch (IllegalArgumentException e) {
            throw new BadCollectionException(obj.getClass() + "." + ((prop == null)? "Unknown prop":prop.getName()) + " > " + ((prop == null)? "Unknown prop/class":prop.get(obj).getClass().toString()) + " :", e, getSource());
        }
        catch (UnsupportedOperationException e) {
            throw new BadCollectionException(obj.getClass() + "." + ((prop == null)? "Unknown prop":prop.getName()) + " > " + ((prop == null)? "Unknown prop/class":prop.get(obj).getClass().toString()) + " :", e, getSource());
        }
        catch (BadAccessException e) {
            throw new MissAttrException(Msg.def.get(Msg.expMissCN, e.getMessage()), e, getSource());
        }
    }

    /**
     * Puts one entry into a map attribute. A formatter for the map's component type does the put
     * itself. Otherwise a formatter keyed by component type plus attribute name decodes the text,
     * or the raw string is used. A decoded null is not put.
     */
    private void setMap(AttributeAccessor prop, Object obj, String value, String mkey)
    throws IllegalValueException {
        prop.get(obj);
        popIndex();
        try {
            Formatter fmt = fact.getFormatter(prop.getComponentType().getName());
            if (fmt != null) {
                fmt.setMap(obj, value, prop, mkey);
            } else {
                // E.g. a component type java.lang.String and attribute tags give the key
                // "java.lang.String.tags".
                StringBuffer buf = new StringBuffer("");
                Object put = null;
                buf.append(prop.getComponentType().getName());
                buf.append(".");
                buf.append(prop.getName());
                if (fact.haveFormatter(buf.toString())) {
                    fmt = fact.getFormatter(buf.toString());
                    put = fmt.decode(value);
                } else {
                    put = value;
                }
                Map col = (Map)prop.get(obj);
                if (put != null) col.put(mkey, put);
            }
        }
        catch (IndexOutOfBoundsException e) { throw new IllegalValueException(Msg.def.get(Msg.expBadValueCN, prop.getName(), value), e, getSource()); }
        catch (IllegalArgumentException e) { throw new IllegalValueException(Msg.def.get(Msg.expBadValueCN, prop.getName(), value), e, getSource());}
    }

    /**
     * Writes one element into the innermost open array at the slot taken from the index stack,
     * decoding through a component-type formatter, then a name-qualified one, or storing the raw
     * string. It uses a fresh factory instead of the field.
     */
    private void setArray(AttributeAccessor prop, Object obj, String value)
    throws IllegalValueException {
        FormatFactory fact = FormatFactory.create();
        DatList cur = currentList();
        // The array comes from the top DatList, so startArray must have been called for this
        // attribute.
        Object array = cur.getTarget();
        int ndx = popIndex();
        try {
            Formatter fmt = fact.getFormatter(prop.getComponentType().getName());
            if (fmt != null) {
                fmt.setArray(array, value, ndx);
            } else {
                StringBuffer buf = new StringBuffer("");
                buf.append(prop.getComponentType().getName());
                buf.append(".");
                buf.append(prop.getName());
                if (fact.haveFormatter(buf.toString())) {
                    fmt = fact.getFormatter(buf.toString());
                    Array.set(array, ndx, fmt.decode(value));
                } else {
                    Array.set(array, ndx, value);
                }
            }
            // Advancing the slot only after a successful write keeps the next element from
            // skipping a position.
            pushIndex(ndx + 1);
        }
        catch (IndexOutOfBoundsException e) {
            // On failure the same slot is pushed back so the index stack stays balanced for the
            // caller.
            pushIndex(ndx);
            throw new IllegalValueException(Msg.def.get(Msg.expBadValueCN, prop.getName(), value), e, getSource());
        }
        catch (IllegalArgumentException e) {
            pushIndex(ndx);
            throw new IllegalValueException(Msg.def.get(Msg.expBadValueCN, prop.getName(), value), e, getSource());
        }
    }

    /**
     * A formatter for the declared type converts and sets the value through setAsObj; without one
     * the raw string is assigned, so the attribute must accept a String.
     */
    protected void setObject(AttributeAccessor prop, String value, Object obj)
    throws IllegalValueException {
        Object dat = value;
        Formatter fmt = fact.getFormatter(prop.getType().getName());
        if (fmt != null) {
            fmt.setAsObj(obj, value, prop);
        } else {
            prop.set(obj, dat);
        }
    }

    /**
     * Sets an attribute from element text, with the order of checks deciding which path wins. A
     * formatter for the attribute's type comes first, even before array or collection handling.
     * Then come arrays, collections, a formatter keyed by the accessor's string form, maps with a
     * key, a formatter keyed by declaring class and attribute, and finally setObject.
     */
    protected void setValue(String tag, String value, Object obj, String mkey)
    throws IllegalValueException, MissAttrException {
        try {
            Class atrClass;
            if (obj.getClass() == Class.class) {
                atrClass = (Class)obj;
            } else {
                atrClass = obj.getClass();
            }
            AttributeAccessor prop = AttributeAccessor.find(atrClass, tag);
            Formatter fmt = fact.getFormatter(prop.getType().getName());

            if (fmt != null) {
                fmt.set(obj, value, prop);
            } else if (prop.isArray()) {
                setArray(prop, obj, value);
            } else if (prop.isCollection() || prop.isSet() || prop.isList()) {
                DatList cur = currentList();
                // Collection text is added as a plain string to the open buffer, with no
                // conversion.
                cur.add(value);
            } else if (fact.haveFormatter(prop.toString())) {
                fmt = fact.getFormatter(prop.toString());
                fmt.set(obj, value, prop);
            } else if (prop.isMap() && mkey != null) {
                setMap(prop, obj, value, mkey);
            } else {
                // E.g. declaring class com.example.Order and attribute status give the key
                // "com.example.Order.status".
                StringBuffer buf = new StringBuffer("");
                buf.append(prop.getDeclaringClass().getName());
                buf.append(".");
                buf.append(prop.getName());
                if (fact.haveFormatter(buf.toString())) {
                    fmt = fact.getFormatter(buf.toString());
                    fmt.set(obj, value, prop);
                } else {
                    setObject(prop, value, obj);
                }
            }
        }
        catch (IndexOutOfBoundsException e) {
            throw new IllegalValueException(Msg.def.get(Msg.expBadValueCN, tag, value), e, getSource());
        }
        catch (IllegalArgumentException e) {
            throw new IllegalValueException(Msg.def.get(Msg.expBadValueCN, tag, value), e, getSource());
        }
        catch (BadAccessException e) {
            throw new MissAttrException(Msg.def.get(Msg.expMissCN, e.getMessage()), e, getSource());
        }
    }

    /**
     * Joins the name and the loaded class's hash code with a dot; an unknown name throws
     * ClassNotFoundException.
     */
    protected String getPrimeKey(String name)
    throws ClassNotFoundException {
        StringBuffer buf = new StringBuffer(name);
        Class cls = ClassUtil.safeForName(name);
        buf.append(".").append(cls.hashCode());
        return buf.toString();
    }

    /**
     * Places the id first, e.g. id "7" and name "Order" give "7$Order".
     */
    protected String makeKey(String name, String id) {
        StringBuffer buf= new StringBuffer(id);
        buf.append("$").append(name);
        return buf.toString();
    }

    /**
     * Buffers one collection or array attribute while its elements are read. Non-static
     * collections on business objects are filled as a copy seeded with the current contents and
     * assigned back by end. Static attributes and collections on other holders are filled in
     * place.
     */
    static class DatList {
        private AttributeAccessor prop= null;
        private Object target= null;
        private Object obj= null;
        private boolean isArray= false;
        public DatList(AttributeAccessor acc, Object holder) throws IllegalValueException {
            prop= acc;
            obj =holder;
            if (prop.isCollection() || prop.isSet() || prop.isList()) {
                Collection tmp= (Collection)prop.get(obj);
                if (obj instanceof BusinessObject) {
                    if (prop.isStatic()) {
                        target= tmp;
                    } else if (ListSet.class.isAssignableFrom(prop.getType())) {
                        if (tmp != null) {
                            target= new UniqueList(tmp);
                        } else {
                            target= new UniqueList();
                        }
                    } else if (prop.isSet()) {
                        if (tmp != null) {
                            target= new HashSet(tmp);
                        } else {
                            target= new HashSet();
                        }
                    } else {
                        if (tmp != null) {
                            target= new ArrayList(tmp);
                        } else {
                            target= new ArrayList();
                        }
                    }
                } else {
                    // Collections on non-business holders are filled in place, so they must
                    // already exist.
                    if (tmp==null) throw new IllegalValueException(Msg.def.get(Msg.expBadCollectionCN));
                    target= tmp;
                }
            }
        }
        /**
         * Reuses the holder's array when it is at least length long; otherwise a new array of
         * exactly length elements of the component type replaces it, and the old contents are not
         * copied.
         */
        public DatList(AttributeAccessor acc, Object holder, int length) throws IllegalValueException {
            isArray= true;
            prop= acc;
            obj =holder;
            target= acc.get(holder);
            if (target==null || Array.getLength(target) < length) target= Array.newInstance(prop.getType().getComponentType(), length);
        }
        public Object getTarget() { return target; }
        /**
         * Only valid for collection buffers; the target is cast to Collection.
         */
        public void add(Object data) {
            Collection col= (Collection)target;
            col.add(data);
        }
        /**
         * Assigns the target back for array buffers and non-static business-object collections;
         * in-place collections need no assignment.
         */
        public void end() {
            if(obj instanceof BusinessObject && !prop.isStatic())
                prop.set(obj, target);
            else if (isArray) prop.set(obj, target);
        }
    }
}
