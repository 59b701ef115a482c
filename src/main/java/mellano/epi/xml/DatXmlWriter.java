package mellano.epi.xml;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.reflect.AttributeType;
import mellano.epi.util.TypedCollection;
import mellano.epi.xml.format.FormatFactory;
import mellano.epi.xml.format.Formatter;
import mellano.epi.xml.internal.DatElementStrings;
import mellano.epi.xml.internal.DatWriter;
import mellano.epi.xml.internal.OutputSource;
import mellano.epi.xml.internal.XmlLayout;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class can write an object, collection of objects to
 * a PrintStream or PrintWriter as xml for a given Xml Document Type Descriptor
 * (DTD).  Though an association can be found, the writer cannot perform
 * validation checks thereby risking writing an illegal format.
 * This is a utility class primarily used for testing of a DatXmlReader.
 *
 *  
 *  @see DatXmlReader
 */
public class DatXmlWriter extends DatWriter implements DatElementStrings {

    private List items = new ArrayList();
    private OutputSource out=null;
    private FormatFactory fact = null; /*Utility factory of Formatters*/


    /** Public constructor for the DatXmlWriter class
     *
     * Create a writer to a PrintStream.
     *
     * @param myout  PrintStream specifying the output object.
     *
     * @throws EpiIllegalArgumentException if PrintStream is null.
     */
    public DatXmlWriter(PrintStream myout) throws EpiIllegalArgumentException {
        super();
        if (myout == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "stream"));
        }
        this.fact = FormatFactory.create();
        this.out = new OutputSource(myout);
        // start() writes to out, so it must follow the assignment. The prolog and the root element
        // are written as soon as the writer exists.
        this.start();
    }

    /** Public constructor for the DatXmlWriter class
     *
     * Create a writer to a PrintWriter.
     *
     * @param myout  PrintWriter specifying the output object.
     * @throws EpiIllegalArgumentException if PrintWriter is null.
     */
    public DatXmlWriter(PrintWriter myout) throws EpiIllegalArgumentException {
        super();
        if (myout == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "stream"));
        }
        this.fact = FormatFactory.create();
        this.out = new OutputSource(myout);
        this.start();
    }

    /** Write the beginning of an xml document**/
    @Override
    protected void start() {
        out.println("<?xml version=\"1.0\" ?>\n");

        // The root element is opened here and closed only by end(); right() indents everything
        // written in between.
        XmlLayout.start(out, getTabs(), "epi:objectList xmlns:epi=\"http://www.mellano.com/epi/objectList\"");
        right();
    }

    /** write the end of an xml document**/
    @Override
    public void end() {
        // left() undoes the right() from start() so the closing root tag lines up with its opening
        // tag.
        left();
        XmlLayout.end(out, getTabs(), "epi:objectList");
        XmlLayout.newLine(out);
    }

    /**
     * Start writing an attribute.  The attribute's value must be written using
     * a PrintWriter accessed via the getOutputSource method.
     *
     * @param attrName         attribute name.
     * @param type             attribute class name; may be null.
     * @throws EpiIllegalArgumentException if attribute name is null
     */
    @Override
    public void writeAttr(String attrName, String type) throws EpiIllegalArgumentException {
        if (attrName == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullAtrCN));
        }


        // The attr element is left open; the caller prints the value and closes it with
        // XmlLayout.end(..., "attr", false).
        XmlLayout.start(out, getTabs(), "attr", true);
        XmlLayout.addAttribute(out, "name", attrName);
        if (type != null) {
            XmlLayout.addAttribute(out, "class", type);
        }
        XmlLayout.end(out, false);
    }

    /** Write an item used for a list or map**/
    @Override
    public void writeItem() {
        // Opens an item element without closing it; the caller prints the value and writes the
        // closing tag.
        XmlLayout.start(out, getTabs(), "item", true);
        XmlLayout.end(out, false);
    }

    /** Write a list **/
    @Override
    public void writeList(String name, Collection obj){
        XmlLayout.start(out, getTabs(), "list", true);
        XmlLayout.addAttribute(out, "name", name);
        // Only a TypedCollection carries a type attribute; other collections get just the name.
        if(obj instanceof TypedCollection){
            TypedCollection type=(TypedCollection)obj;
            String clsName = getComponentTypeName(type.getContentType(), null);
            if (clsName != null) {
                XmlLayout.addAttribute(out, "type",clsName);
            }
        }
       XmlLayout.end(out, false);
    }

    /**
     * This method handles writing an object reference.
     * There are three possible outputs:
     * <ul>
     * <li>a direct object reference</li>
     * <li>an object in an array</li>
     * <li>an object in a collection</li>
     * </ul>
     *
     * @param fld                  attribute of the object that owns the reference.  May be null if not a direct reference.
     * @param name                 name of the object being accessed.
     * @param id                   primary key for an object
     * @param cls                  name of the object being accessed
     * @param mkey                 key associated with the object if was for a Map.  Set to null if not.
     */
    @Override
    public void writeObjRef(AttributeAccessor fld, String name, String id, String cls, String mkey){
       XmlLayout.start(out, getTabs(), "refer", true);
       // A named direct reference wins over mapKey. mapKey is written only for map fields reached
       // with a null name or marked as a collection. Array and collection items pass a null fld
       // and get only class and id.
       if(fld!=null && !fld.isCollection() && name!=null){
          XmlLayout.addAttribute(out, "name", name);
       }else if(fld!=null && fld.isMap()){
           XmlLayout.addAttribute(out, "mapKey", mkey);
       }

       XmlLayout.addAttribute(out, "class", cls);
       XmlLayout.addAttribute(out, "id", id);
       XmlLayout.end(out,true);
    }

    /** Write a map **/
    @Override
    protected void writeMap(AttributeAccessor fld,Object obj,Collection refs) {
        Map outmap = (Map) fld.get(obj);
        // Null and empty maps write nothing, so no list element appears for them.
        if (outmap == null) {
            return;
        }
        if (outmap.isEmpty())  {
            return;
        }

        XmlLayout.start(out, getTabs(), "list", true);
        XmlLayout.addAttribute(out, "name", fld.getName());
        XmlLayout.end(out,false);
        right();

        Set keys = outmap.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            Object mkey = it.next();
            Object item = outmap.get(mkey);
            // The formatter is chosen by the entry value's runtime class, so each entry may
            // pick a different one.
            if (fact.haveFormatter(item.getClass().getName())) {
                Formatter fmt = fact.getFormatter(item.getClass().getName());
                XmlLayout.start(out, getTabs(), "item", true);
                XmlLayout.addAttribute(out, "mapKey", mkey.toString());
                XmlLayout.end(out,false);
                out.print(fmt.encode(item));
                XmlLayout.end(out, getTabs(), "item", false);
            } else if (item.getClass().isPrimitive()) {
                XmlLayout.start(out, getTabs(),"item", true);
                XmlLayout.addAttribute(out, "mapKey", mkey.toString());
                XmlLayout.end(out,false);
                out.print(item.toString());
                XmlLayout.end(out, getTabs(), "item", false);
            } else if (item instanceof String) {
                XmlLayout.start(out, getTabs(), "item", true);
                XmlLayout.addAttribute(out, "mapKey", mkey.toString());
                XmlLayout.end(out,false);
                out.print(item.toString());
                XmlLayout.end(out, getTabs(), "item", false);
            } else if (item.getClass()==Class.class)  {
                Formatter fmt = fact.getFormatter(Class.class.getName());
                XmlLayout.start(out, getTabs(), "item", true);
                XmlLayout.addAttribute(out, "mapKey", mkey.toString());
                XmlLayout.end(out,false);
                out.print(fmt.encode(item));
                XmlLayout.end(out, getTabs(), "item", false);
            }  else {
                // Any other value becomes a refer element carrying mapKey, because writeObjRef
                // receives the map field. The object itself is written later from refs.
                String key = getPrimeKey(item);
                writeObjRef(fld, null, key, getClassName(item), mkey.toString());
                String refStr = key + getClassName(item);
                // The key joins primary key and class name. For example, id 42 of class a.b.Item
                // gives "42a.b.Item". An object is queued in refs only the first time its key is
                // seen by this writer.
                if (!map.containsKey(refStr)) {
                   map.put(refStr,item);
                   refs.add(item);
                }
            }
        }
        left();
        XmlLayout.end(out, getTabs(), "list");
    }
    /** Write an array**/
    @Override
    protected void writeArray(AttributeAccessor fld,Object obj,Collection refs) {
        Object array = fld.get(obj);
        if (array == null) {
            return;
        }
        if (Array.getLength(array) < 1 ) {
             return;
        }

        XmlLayout.start(out, getTabs(), "list", true);
        XmlLayout.addAttribute(out, "name", fld.getName());

        // The first element decides the type attribute when it is a DatXmlTransformer; later
        // elements are not consulted.
        String clsName = getComponentTypeName(fld.getComponentType(), Array.get(array, 0));
        if (clsName != null) {
            XmlLayout.addAttribute(out, "type",clsName);

        }
        // The length counts every slot, including elements skipped below because the formatter
        // returned null or the element was null.
        XmlLayout.addAttribute(out, "length",Array.getLength(array));

        XmlLayout.end(out,false);
        Formatter fmt = fact.getFormatter(fld.getComponentType().getName());
        right();
        for (int ndx = 0; ndx < Array.getLength(array);ndx++) {
            // A formatter for the component type takes precedence; only without one are elements
            // written as references.
            if (fmt != null) {
                String tmp = fmt.encodeElement(array,ndx);
                if (tmp != null) {
                    XmlLayout.start(out, getTabs(), "item",false);
                    out.print(tmp);
                    XmlLayout.end(out, getTabs(), "item",false);
                }
            } else if (Array.get(array,ndx) != null) {
                Object item = Array.get(array,ndx);
                String key = getPrimeKey(item);
                writeObjRef(null, null, key, getClassName(item), null);
                String refStr = key + getClassName(item);
                if (!map.containsKey(refStr)) {
                  map.put(refStr,item);
                  refs.add(item);
                }
            }
        }
        left();
        XmlLayout.end(out, getTabs(), "list");
    }

    /**
    * This method assists in writing the output for object components
    * in lists and maps.
    *
    * @param type                attribute type
    * @param obj                 The actual object
    * @param refs                collection receiving referenced objects still to be written
    * @exception IllegalValueException  is generated if the output was for a Method,
    * but could not be accessed.
    */
    @Override
    protected void output(Class type, Object obj, Collection refs) throws IllegalValueException{
        // The formatter is looked up by the type name passed in; objects without one are written
        // as references and queued for separate output.
        Formatter fmt = fact.getFormatter(type.getName());
        try {
          if (fmt != null) {
              String tmp = fmt.encode(obj);
              if (tmp != null) {
                 writeItem();
                 out.print(tmp);
                 XmlLayout.end(out,getTabs(), "item", false);
              }
          } else {
                String key = getPrimeKey(obj);
                writeObjRef(null, null, key, getClassName(obj), null);
                String refStr = key + getClassName(obj);
                if (!map.containsKey(refStr)) {
                    map.put(refStr,obj);
                    refs.add(obj);
                }
          }
        } catch (Exception ex) {
        // Any failure, including one from the formatter or writeObjRef, is rethrown as
        // IllegalValueException naming the type and object class.
        throw new IllegalValueException(Msg.def.get(Msg.expOutputExceptionCN) + " " + ex.toString()  +
                   " " +type.getName() + " " + obj.getClass().toString(), ex);
        }
    }
    /**
     * Write a primitive class (Byte, Integer, etc.)
     *
     * @param type                 attribute type
     * @param fld                  attribute being written
     * @param obj                  The actual object
     * @exception IllegalValueException  is generated if the output was for a Method, but could not be accessed.
     */
    protected void writePrimitiveClass(Class type, AttributeAccessor fld,Object obj) throws IllegalValueException{
        Formatter fmt = fact.getFormatter(type.getName());
        try {
          if (fmt != null) {
            String tmp = fmt.encode(fld.get(obj));
            // The attribute is omitted entirely when the formatter returns null. Without a
            // formatter, the accessor's own string form is used.
            if (tmp != null) {
               writeAttr(fld.getName());
               out.print(tmp);
               XmlLayout.end(out, getTabs(), "attr",false);
            }
          } else {
               writeAttr(fld.getName());
               out.print(fld.toString(obj));
               XmlLayout.end(out, getTabs(), "attr",false);
           }
        } catch (Exception ex) {
        throw new IllegalValueException(Msg.def.get(Msg.expOutputExceptionCN) + " " + ex.toString()  +
                   " " + fld.getType().getName() + " " +fld.getDeclaringClass() + " " + obj.getClass().toString(), ex);
        }
    }

    /**
     * Write a primitive type like (int, short, etc.)
     *
     * @param type                 attribute type
     * @param fld                  attribute being written
     * @param obj                  The actual object
     *
     * @exception IllegalValueException  is generated if the output was for a Method, but could not be accessed.
     */
    @Override
    protected void writePrimitive(Class type,AttributeAccessor fld,Object obj) throws IllegalValueException {
       Formatter fmt = fact.getFormatter(type.getName());
       try {
          if (fmt != null) {
            String tmp = fmt.encode(fld.get(obj));
            // Same rule as writePrimitiveClass: a null encoding omits the attribute.
            if (tmp != null) {
               writeAttr(fld.getName());
               out.print(tmp);
               XmlLayout.end(out, getTabs(), "attr",false);
            }
          } else {
               writeAttr(fld.getName());
               out.print(fld.toString(obj));
               XmlLayout.end(out, getTabs(), "attr",false);
           }
        } catch (Exception ex) {
        throw new IllegalValueException(Msg.def.get(Msg.expOutputExceptionCN) + " " + ex.toString()  +
                   " " + fld.getType().getName() + " " + fld.getDeclaringClass() + " " + obj.getClass().toString(), ex);
        }
    }


    /** output a child object or primitive**/
    @Override
    protected void output(Class type, AttributeAccessor fld, Object obj, Collection refs) throws IllegalValueException {
       Formatter fmt = fact.getFormatter(fld.getType().getName());
       try{
       // Branch order matters: primitives come first, then enums, which are written with toString
       // before any formatter is consulted. Arrays are tested before maps, and maps before
       // collections.
       if (fld.isPrimitive() && !AttributeType.isArray(type)) { /*primitive type*/
           writePrimitive(type,fld, obj);
       } else if (AttributeType.isEnum(type)) {
           if (fld.get(obj) != null) {
               writeAttr(fld.getName());
               out.print(fld.toString(obj));
               XmlLayout.end(out, getTabs(), "attr",false);
            }
       } else if ((fmt!=null && fld.getType().isPrimitive()) || fld.getType()==String.class){
           writePrimitiveClass(type, fld, obj);
       } else if (AttributeType.isArray(type)){  /*write array*/
           writeArray(fld, obj, refs);
       } else if (AttributeType.isMap(type)) { /*write map*/
           writeMap(fld, obj, refs);
       } else {
            if (fmt != null) {
               if (fld.get(obj) != null) {
                   writeAttr(fld.getName());
                   out.print(fmt.encode(fld.get(obj)));
                   XmlLayout.end(out,getTabs(), "attr", false);
               }
            } else {
               // Without a type formatter, a formatter registered for this one field is tried. Its
               // key is the declaring class and field name; for example, a.b.Order and total give
               // "a.b.Order.total".
               StringBuffer buf = new StringBuffer(fld.getDeclaringClass().getName());
               buf.append(".");
               buf.append(fld.getName());
               if (fact.haveFormatter(buf.toString())) {
                   fmt = fact.getFormatter(buf.toString());
                   if (fld.get(obj) != null) {
                       writeAttr(fld.getName());
                       out.print(fmt.encode(fld.get(obj)));
                       XmlLayout.end(out,getTabs(), "attr", false);
                   }
               } else if (AttributeType.isList(type) || AttributeType.isCollection(type) || AttributeType.isSet(type)) {
                        // Elements use their runtime class, so each may pick a different formatter
                        // or become a reference. A null element throws and surfaces as
                        // IllegalValueException.
                        Collection tmp = (Collection)fld.get(obj);
                        if (tmp != null) {
                            if (!tmp.isEmpty()) {
                                writeList(fld.getName(),tmp);
                                right();
                                Iterator it = tmp.iterator();
                                while (it.hasNext()) {
                                    Object rtn = it.next();
                                    output(rtn.getClass(), rtn, refs);
                                }
                                left();
                                XmlLayout.end(out, getTabs(),"list",true);
                           }
                        }
               } else {/*other objects*/
                  Object tmp = fld.get(obj);
                  if (tmp != null) {
                      String key = getPrimeKey(tmp);
                      writeObjRef(fld, fld.getName(),key, getClassName(tmp),null);
                      String refStr = key + getClassName(tmp);
                      if (!map.containsKey(refStr)) {
                          map.put(refStr,tmp);
                          refs.add(tmp);
                      }
               }
              }
           }
        }
        } catch (Exception ex) {
        // Failures from any branch, including nested map, array and collection writes, are wrapped
        // again with the field's type and declaring class.
        throw new IllegalValueException(Msg.def.get(Msg.expOutputExceptionCN) + " " + ex.toString()  +
                   " " + fld.getType().getName() + " " + fld.getDeclaringClass() + " " + obj.getClass().toString(), ex);
        }
     }

   /**
     * Given an object, write it to an xml file.  A dtd must be associated with the object
     * prior to calling the method.  No validation is performed.  This method is used
     * by internal classes to write references after the primary object has been written.
     *
     * @param obj         Object to write.
     * @throws EpiIllegalArgumentException   if object is null.
     * @throws IllegalValueException is thrown if there is an error determining the class type of the object
     */
    @Override
    public void write(Object obj) throws IllegalValueException, EpiIllegalArgumentException {
        if (obj == null) {
           throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "obj"));
        }
        if (out==null) {
            return;
        }
        // Membership uses equals, so equal objects are written once. Every queued reference comes
        // back through here, which is what ends the recursion when objects refer to each other in
        // a cycle.
        if (items.contains(obj)) {
           return;
        } else {
           items.add(obj);
        }

        // A blank line separates consecutive top-level objects.
        out.println("");
        XmlLayout.start(out, getTabs(),"object", true);
        XmlLayout.addAttribute(out, "class",getClassName(obj));
        XmlLayout.addAttribute(out, "id",getPrimeKey(obj));
        XmlLayout.end(out,false);
        right();

        Collection exclude;
        // Attributes listed by DatTransient are skipped, matched by attribute name.
        if (obj instanceof DatTransient) {
            DatTransient trans = (DatTransient) obj;
            exclude = trans.getTransientAttributes();
        } else {
            exclude = Collections.EMPTY_LIST;
        }

        Collection col = AttributeAccessor.findAttributes(obj.getClass());

        List refs = new ArrayList();
        Iterator it = col.iterator();
        while (it.hasNext()) {
            AttributeAccessor prop = (AttributeAccessor)it.next();
            if (!exclude.contains(prop.getName())) {
               output(prop.getType(), prop, obj, refs);
            }
        }

        left();
        XmlLayout.end(out,getTabs(),"object");
        // The declared type List picks the write(Collection) overload, so referenced objects are
        // written as separate top-level objects after this one closes instead of nested inside it.
        write(refs);
    }

    /**
     * write a collection of objects
     *
     * @param objs         Collection of objects to write.
     * @throws EpiIllegalArgumentException   if collection is null
     * @throws IllegalValueException is thrown if there is an error determining the class type of the collection
     */
    public void write(Collection objs) throws IllegalValueException, EpiIllegalArgumentException {
        if (objs == null) {
           throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "obj"));
        }
        if (out==null) {
            return;
        }
        Iterator it = objs.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            write(item);
        }
    }

    /**
     * Write a Object or  collection of Objects to an xml
     * document.  A dtd must be associated with the  object
     * or  collection.
     *
     * @param obj         Object(s) to write.
     * @throws EpiIllegalArgumentException   if object is null.
     * @throws IllegalValueException is thrown if there is an error determining the class type
     *of the object(s).
     */
    public void writeDoc(Object obj) throws IllegalValueException {
        // The argument has static type Object, so a Collection is cast to reach the overload that
        // writes each element separately.
        if ( obj instanceof Collection) {
            write((Collection) obj);
        } else {
            write(obj);
        }
        // end() closes the root element, so anything written through this writer afterwards falls
        // outside the document.
        end();
    }

    private static String getComponentTypeName(Class typeClass, Object element) {
        // A null type gives null, which callers treat as no type attribute. A DatXmlTransformer
        // element supplies its own class name instead of the component type.
        if( typeClass != null ) {
            if( element instanceof DatXmlTransformer ) {
                return ((DatXmlTransformer)element).getClassName() ;
            } else {
                return typeClass.getName() ;
            }
        }
        return null ;
    }
}
