package mellano.epi.xml;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.ExceptionUtil;
import mellano.epi.xml.internal.ContentGroup;
import mellano.epi.xml.internal.DoNothingEncoding;
import mellano.epi.xml.internal.GrammarAttrGroup;
import mellano.epi.xml.internal.GrammarAttribute;
import mellano.epi.xml.internal.GrammarElement;
import mellano.epi.xml.internal.GrammarType;
import mellano.epi.xml.internal.OutputSource;
import mellano.epi.xml.internal.UTF8Encoding;

import java.io.File;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A grammar is collection of elements and attribute groups.
 */
public class Grammar implements Cloneable, DatTransient, Serializable {
	/**
	 * Instances never write their fields: writeReplace substitutes a resolver, so this UID only
	 * guards the class identity.
	 */
	static final long serialVersionUID = 8316553804838636196L;
    
    /**
     * Optional system property. If it is set (to any value),
     * {@link mellano.epi.xml.internal.DoNothingEncoding} is used as the default
     * encoding for Grammars. <p>
     * If not set, {@link mellano.epi.xml.internal.UTF8Encoding} will be used.
     */
    public static final String DO_NOTHING_ENCODING_PROPERTY =
        "mellano.epi.xml.Grammar.UseDoNothingEncoding";

	/** 
	 * Declaration of the xsi namespace.
	 */
	private static final String xsiNamespaceDeclarationCN =
	"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

	/** 
	 * Declare the location of the xsi namespace.  This
	 * is used in the event that the grammar is a schema
	 * grammar
	 */
	private static final String noNamespaceSchemaLocationCN =
	"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
	+ "xsi:noNamespaceSchemaLocation=\"";

	/**
	 * All state is transient. Serialization writes only the grammar class, and readResolve
	 * rebuilds the grammar through that class's static create() method.
	 */
	private transient String name = null, location = null, namespace = null;
	private transient Collection xslref = new ArrayList();
	/**
	 * Read from the system property each time a Grammar is constructed. Setting the property later
	 * only affects grammars created afterwards.
	 */
	private transient XmlEncoding xmlEncoding = computeDefaultEncoding();
	private transient GrammarType type = GrammarType.unknownCN;
	/**
	 * Elements, attribute groups and content groups share this one key space. An element and a
	 * group with the same tag cannot both be added; the second add returns false.
	 */
	private transient HashMap map = new HashMap();
	/**
	 * Holds only GrammarElements, in insertion order. Class-based lookups scan it first, so the
	 * earliest added element wins.
	 */
	private transient List elementsList = new ArrayList();
	private transient GrammarElement root = null;
	/**
	 * Maps a key that already exists in map to an XmlData implementation class; see addMapping.
	 */
	private transient HashMap xlat = new HashMap();
	private transient String docId = null;

    private transient Object serializableResolver = null;

	/** 
	 * When true, only the xsi namespace declaration is written, without the
	 * no namespace schema location.
	 */
	private transient boolean suppressesNoNamespaceHeader = false;

	/**
	 * The default skipper never skips an attribute.
	 */
	private transient AttributeSkipper attributeSkipper = new AttributeSkipper() {
		public void setCurrentElement(XmlData element) {
		}

		public boolean shouldSkip(GrammarAttribute attribute, Object fieldValue) {
			return false;
		}
	};


	/**
	 * Constructs a grammar with name aName. The grammar type is
	 * specified as atype
	 */
	public Grammar(String aName, GrammarType atype) {
		name = aName;
		type = atype;
	}

	/**
	 * This returns the id of the Grammar. It is derived from the location
	 * of the Grammar.
	 */
	public String getId() {
		return docId;
	}

	/**
	 * Sets the identifier of the Grammar.
	 */
	protected void setId(String id) {
		docId = id;
	}

	/**
	 * Builds a new list on each call, so callers may modify the result.
	 */
	public Collection getTransientAttributes() {
		ArrayList rtn = new ArrayList();
		rtn.add("Root");
		return rtn;
	}

	/**
	 * Detailed Validation of the argument obj against this grammar. Returns
	 * the validation result for obj.
     * @throws EpiIllegalArgumentException if obj is null.
	 */
	public ValidationError validate(Object obj)
		throws EpiIllegalArgumentException, IllegalValueException {
		if (obj == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"obj"));
		// The lookup matches the exact runtime class; a subclass of a registered implementation
		// class is not found.
		GrammarElement elem = findElementByClass(obj.getClass());
		if (elem != null)
			return elem.validate(obj, this);
		else
			return new ValidationError(
				Msg.def.get(Msg.expInvlObjCN,obj.getClass().getName(), getName()), obj, null);
	}

	/**
	 * Marshalling the argument obj against this grammar. The data is written to
	 * out. If the marshalling fails the method throws an exception 
     * @throws EpiIllegalArgumentException if out, obj, or grammar argument is null.
	 */
	public void marshal(OutputSource out, Object obj, Grammar grammar)
		throws EpiIllegalArgumentException, IllegalValueException {
		marshal(out, obj, grammar, XmlConfig.defaultConfCN);
	}

	/**
	 * Marshalling the argument obj against this grammar. The data is written to
	 * out. If the marshalling failes the method thorws an exception 
     * @throws EpiIllegalArgumentException if out, obj, or grammar argument is null.
	 */
	public void marshal(
		OutputSource out,
		Object obj,
		Grammar grammar,
		XmlConfig xmlConf)
		throws EpiIllegalArgumentException, IllegalValueException {
		if (out == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"out"));
		}
		if (obj == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"obj"));
		}
		if (grammar == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));
		}
		// Requires a root set through setRoot. The grammar argument is passed through unchanged
		// and may differ from this one. Output starts at depth 0.
		getRoot().marshal(out, obj, grammar, 0, xmlConf);
	}

	/**
	 * Marshalling the argument obj against this grammar. The data is written to
	 * out. If the marshalling failes the method thorws an exception 
     * @throws EpiIllegalArgumentException if out, obj, or grammar argument is null.
	 */
	public void marshal(PrintStream out, Object obj, Grammar grammar)
		throws EpiIllegalArgumentException, IllegalValueException {
		marshal(out, obj, grammar, XmlConfig.defaultConfCN);
	}

	/**
	 * Marshalling the argument obj against this grammar. The data is written to
	 * out. If the marshalling failes the method thorws an exception 
     * @throws EpiIllegalArgumentException if out, obj, or grammar argument is null.
	 */
	public void marshal(
		PrintStream out,
		Object obj,
		Grammar grammar,
		XmlConfig xmlConf)
		throws EpiIllegalArgumentException, IllegalValueException {
		if (out == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"out"));
		}
		if (obj == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"obj"));
		}
		if (grammar == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));
		}
		getRoot().marshal(new OutputSource(out), obj, grammar, 0, xmlConf);
	}

	/**
	 * Marshalling the argument obj against this grammar. The data is written to
	 * out. If the marshalling failes the method thorws an exception 
     * @throws EpiIllegalArgumentException if out, obj, or grammar argument is null.
	 */
	public void marshal(PrintWriter out, Object obj, Grammar grammar)
		throws EpiIllegalArgumentException, IllegalValueException {
		marshal(out, obj, grammar, XmlConfig.defaultConfCN);
	}

	/**
	 * Marshalling the argument obj against this grammar. The data is written to
	 * out. If the marshalling failes the method thorws an exception 
     * @throws EpiIllegalArgumentException if out, obj, or grammar argument is null.
	 */
	public void marshal(
		PrintWriter out,
		Object obj,
		Grammar grammar,
		XmlConfig xmlConf)
		throws EpiIllegalArgumentException, IllegalValueException {
		if (out == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"out"));
		}
		if (obj == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"obj"));
		}
		if (grammar == null) {
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));
		}
		getRoot().marshal(new OutputSource(out), obj, grammar, 0, xmlConf);
	}

	/**
	 * Sets the location of the grammar. This exposes the physical location and
	 * name of the grammar file
	 */
	public void setLocation(String loc) {
		// The location is stored as given, and the id is its last path segment. For example,
		// "file:/a/b/order.xsd" gives "order.xsd", and "dir\\x.xsd" gives "x.xsd".
		location = loc;
		try {
			URL url = new URL(loc);
			File file = new File(url.getFile());
			setId(file.getName());
		} catch (MalformedURLException e) {
			// '/' is tried before '\\', so "a\\b/c.xsd" gives "c.xsd".
			if (loc.lastIndexOf("/") != -1) {
				setId(loc.substring(loc.lastIndexOf("/") + 1));
			}
			else if (loc.lastIndexOf("\\") != -1) {
				setId(loc.substring(loc.lastIndexOf("\\") + 1));
			} else {
				setId(loc);
			}
		}
	}

	/**
	 * Returns the physical location of the grammar.
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Sets the namespace of this grammar. This could be null.
	 */
	public void setNamespace(String space) {
		namespace = space;
	}

	/**
	 * Returns the namespace of this grammar
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Returns the grammar type.
	 */
	public GrammarType getType() {
		return type;
	}

	/**
	 * Set the grammar type.
	 */
	public void setType(GrammarType aType) {
		type = aType;
	}

	/** Returns the root element of the grammar. */
	public GrammarElement getRoot() {
		return root;
	}

	/** Sets the root of the grammar to top. 
     * @throws EpiIllegalArgumentException if top is null.
     */
	public void setRoot(GrammarElement top) throws EpiIllegalArgumentException {
		if (top == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"top"));
		root = top;
	}

	/**
	 * Sets the root based on an actual top level element.
	 * 
	 * @return true if root was set, false otherwise.
     * @throws EpiIllegalArgumentException if obj is null.
	 */
	public boolean setRoot(Object obj) throws EpiIllegalArgumentException {
		if (obj == null)
			throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullObjCN));
		// Uses the same two-phase search as findElementByClass, with an exact class match.
		Class cls = obj.getClass();
		// search xml file, attempt to find by class alone.
		int n = elementsList.size();
		for (int i = 0; i < n; i++) {
			GrammarElement elem = (GrammarElement) elementsList.get(i);
			if (cls == elem.getImplClass()) {
				setRoot(elem);
				return true;
			}
		}
		// search the mapping, attempt to find by class and
		// matching impl class.
		Collection keys = xlat.keySet();
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (cls == (Class) xlat.get(key)) {
				Object item = map.get(key);
				if (item instanceof GrammarElement) {
					setRoot((GrammarElement) item);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the encoding that should be used with this grammar. Unless
	 * specified otherwise, this is the default encoding.
	 */
	public XmlEncoding getEncoding() {
		return xmlEncoding;
	}

	/**
	 * Specifies the encoding that should be used with this grammar, overruling
	 * the default encoding.
     * 
     * @throws EpiIllegalArgumentException if encode is null.
	 */
	public void setEncoding(XmlEncoding encode)
		throws EpiIllegalArgumentException {
		// The initial value is never null either, so getEncoding never returns null.
		if (encode == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"encode"));
		else
			xmlEncoding = encode;
	}

	/**
	 * Clarify the name of the grammar. 
	 */
	public void setName(String aName) {
		name = aName;
	}

	/**
	 * Returns the grammar name or null. 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns true if this grammar specifies not to write the no namespace
	 * schema location to marshalled xml.
	 */
	public boolean getSuppressesNoNamespaceHeader() {
		return suppressesNoNamespaceHeader;
	}

	/**
	 * Controls writing of the no namespace header to marshalled xml.
	 */
	public void setSuppressesNoNamespaceHeader(boolean doesSuppress) {
		suppressesNoNamespaceHeader = doesSuppress;
	}

	/**
	 * Returns the location of the schema document (an empty string for non
	 * schema based grammar). The schema location includes both the "xmlns:xsi"
	 * prefix and the location attribute.
	 */
	public String getNoNamespaceSchemaLocation() {
		String result = "";
		// Only schema grammars with a location produce a header. For location "order.xsd" the
		// result is the xsi declaration followed by xsi:noNamespaceSchemaLocation="order.xsd".
		if (type == GrammarType.SchemaCN && location != null) {
			StringBuffer buf;
			if (getSuppressesNoNamespaceHeader()) {
				buf = new StringBuffer(xsiNamespaceDeclarationCN);
			}
			else {
				buf = new StringBuffer(noNamespaceSchemaLocationCN);
				buf.append(location).append('"');
			}
			result = buf.toString();
		}
		return result;
	}

	/**
	 * Sets the collection of the xsl references associated with the grammar.
	 */
	public void setXslRef(Collection refs) {
		// Stores the caller's collection itself, so later addXslRef calls add to that same
		// collection.
		xslref = refs;
	}

	/**
	 * Returns a set of XslReference elements that were associated with the
	 * grammar.
	 */
	public Collection getXslRef() {
		return xslref;
	}

	/**
	 * Add an XSL reference to the grammar.
	 */
	public void addXslRef(XslRef ref) {
		xslref.add(ref);
	}

	/** Remove a mapping between an arbitrary string and an implementation class 
     * @throws EpiIllegalArgumentException if key is null.
     */
	public void removeMapping(String key) throws EpiIllegalArgumentException {
		if (key == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"key"));
		xlat.remove(key);
	}

	/**
	 * Returns the live map; changes made through it bypass the checks in addMapping.
	 */
	public Map getMapping() {
		return xlat;
	}

	public void setMapping(Map map) {
	}

	/**
	 * Adds a mapping between an arbitrary string and an implementation class.
	 * 
	 * @throws IllegalValueException if key has no corresponding GrammarElement.
	 * @throws EpiIllegalArgumentException if key or cls is null.
	 * @return if mapping is permited, false otherwise.
	 */
	public boolean addMapping(String key, Class cls)
		throws IllegalValueException, EpiIllegalArgumentException {
		if (key == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"key"));
		if (cls == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"cls"));
		// The key must already name an item added to this grammar, so add elements and groups
		// before mapping them.
		if (!map.containsKey(key)) {
			throw new IllegalValueException(
				Msg.def.get(Msg.expInvalidMapCN,getName(), key));
		}
		// The class must implement XmlData. An existing key keeps its first class and the call
		// returns false.
		if (XmlData.class.isAssignableFrom(cls)) {
			if (!xlat.containsKey(key)) {
				xlat.put(key, cls);
				return true;
			}
		}
		else {
			throw new IllegalValueException(
				Msg.def.get(Msg.expInvalidClassCN,cls.getName(), key, getName()));
		}
		return false;
	}

	/**
	 * Finds the class that correspond to String provided, or null if one
	 * couldn't be found.
	 */
	public Class findMapping(String tag) {
		return (Class) xlat.get(tag);
	}

	/**
	 * Finds an element by the class name used to implement the element.
	 * 
	 * @throws EpiIllegalArgumentException if cls is null
	 */
	public GrammarElement findElementByClass(Class cls)
		throws EpiIllegalArgumentException {
		if (cls == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"cls"));
		// search xml file, attempt to find by class alone.
		int n = elementsList.size();
		for (int i = 0; i < n; i++) {
			GrammarElement elem = (GrammarElement) elementsList.get(i);
			if (cls == elem.getImplClass()) {
				return elem;
			}
		}
		// search the mapping, attempt to find by class and
		// matching impl class.
		Collection keys = xlat.keySet();
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (cls == (Class) xlat.get(key)) {
				// The search stops at the first matching key, even when findElement returns null
				// because that key names a group.
				return findElement(key);
			}
		}
		return null;
	}

	/** Find an element with the name passed in as the argument 
     * @throws EpiIllegalArgumentException if name is null.
     */
	public GrammarElement findElement(String name)
		throws EpiIllegalArgumentException {
		if (name == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"name"));
		if (map.containsKey(name)) {
			Object obj = map.get(name);
			if (obj instanceof GrammarElement)
				return (GrammarElement) obj;
		}
		return null;
	}

	/** 
     * Finds an attribute with the name supplied. 
     * @throws EpiIllegalArgumentException if a null is supplied.
     */
	public GrammarAttribute findAttribute(String name)
		throws EpiIllegalArgumentException {
		if (name == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"name"));
		int n = elementsList.size();
		for (int i = 0; i < n; i++) {
			GrammarElement elem = (GrammarElement) elementsList.get(i);
			// Returns the first match, with elements searched in insertion order. Attribute groups
			// are not searched.
			GrammarAttribute atr = elem.findAttribute(name);
			if (atr != null) {
				return atr;
			}
		}
		return null;
	}

	/** 
     * Finds an attribute group with the specified name 
     * @throws EpiIllegalArgumentException if a null string value is passed in.
     */
	public GrammarAttrGroup findAttributeGroup(String name)
		throws EpiIllegalArgumentException {
		if (name == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"string"));
		if (map.containsKey(name)) {
			Object obj = map.get(name);
			if (obj instanceof GrammarAttrGroup)
				return (GrammarAttrGroup) obj;
		}
		return null;
	}

	/** 
     * Find a group by name 
     * @throws EpiIllegalArgumentException if a null string value is passed in.
     */
	public ContentGroup findGroup(String name)
		throws EpiIllegalArgumentException {
		if (name == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"string"));
		if (map.containsKey(name)) {
			Object obj = map.get(name);
			if (obj instanceof ContentGroup)
				return (ContentGroup) obj;
		}
		return null;
	} 

	/**
	 * Find a group by class 
     * @throws EpiIllegalArgumentException if a null class is passed in
	 */
	public ContentGroup findGroupByClass(Class cls)
		throws EpiIllegalArgumentException {
		if (cls == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"cls"));
		// Scans in HashMap order, so if several groups share a class, which one is returned is not
		// fixed.
		Collection values = map.values();
		Iterator i = values.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof ContentGroup
				&& ((ContentGroup) obj).getImplClass() == cls)
				return (ContentGroup) obj;
		}
		return null;
	} 

	/**
	 * Returns a collection of all elements, attribute groups and content
	 * groups in the grammar.
	 */
	public Collection getGrammarElements() {
		// This is a live view of map. Elements removed through it stay in elementsList.
		return map.values();
	}

	/**
	 * Sets a collection of all elements.
     * @param x unused.
	 */
	public void setGrammarElements(Collection x) {
	}

	/**
	 * Adds a grammar element to the grammar. 
     * @throws EpiIllegalArgumentException if element is null.
	 */
	public boolean add(GrammarElement element) throws EpiIllegalArgumentException {
		if (element == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"element"));
		// On a duplicate tag the first item is kept and the list is untouched, keeping map and
		// elementsList in step.
		if (map.containsKey(element.getTagName()) == false) {
			map.put(element.getTagName(), element);
			elementsList.add(element);
			return true;
		}
		return false;
	}

	/** 
     * Adds an attribute group to the grammar. 
     * @throws EpiIllegalArgumentException if element is null.
     */
	public boolean add(GrammarAttrGroup element)
		throws EpiIllegalArgumentException {
		if (element == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"element"));
		// Attribute groups do not go into elementsList, so class-based lookups never find them.
		if (map.containsKey(element.getTagName()) == false) {
			map.put(element.getTagName(), element);
			return true;
		}
		return false;
	}

	/** 
     * Add an element group to the grammar. 
     * @throws EpiIllegalArgumentException if element is null.
     */
	public boolean add(ContentGroup element)
		throws EpiIllegalArgumentException {
		if (element == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"element"));
		if (map.containsKey(element.getTagName()) == false) {
			map.put(element.getTagName(), element);
			return true;
		}
		return false;
	}

	/** 
     * Add an element group to the grammar. 
     * @throws EpiIllegalArgumentException if element or key is null.
	 */
	public boolean add(ContentGroup element, String key)
		throws EpiIllegalArgumentException {
		if (element == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"element"));
		if (key == null) {
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"key"));
		}
		// Keyed by the given key rather than the tag name, so one group can be registered under
		// several keys.
		if (map.containsKey(key) == false) {
			map.put(key, element);
			return true;
		}
		return false;
	}

	/**
	 * Removes an element from the grammar. 
     * @throws EpiIllegalArgumentException if element is null.
	 */
	public void remove(GrammarElement element)
		throws EpiIllegalArgumentException {
		if (element == null)
			throw new EpiIllegalArgumentException(
				Msg.def.get(Msg.expNullArgCN,"element"));
		// Mappings in xlat under this tag are left in place.
		if (map.containsKey(element.getTagName())) {
			map.remove(element.getTagName());
			elementsList.remove(element);
			element.getAttributes();
		}
	}

	public AttributeSkipper getAttributeSkipper() {
		return attributeSkipper;
	}

	public void setAttributeSkipper(AttributeSkipper attributeSkipper) {
		this.attributeSkipper = attributeSkipper;
	}

	public Object clone() throws CloneNotSupportedException {
		// This is a field-by-field copy. Any field not reassigned below refers to the same object
		// as in this grammar.
		Grammar gm = (Grammar) super.clone();
		gm.name = name;
		gm.type = type;
		gm.setEncoding(getEncoding());
        gm.setNamespace(getNamespace());
        // setLocation also recomputes the clone's id from the location.
        if (getLocation() != null)
            gm.setLocation(getLocation());
		// the clone gets its own list so that copying does not modify the one being iterated
		gm.xslref = new ArrayList();
		Iterator it = getXslRef().iterator();
		while (it.hasNext()) {
			gm.addXslRef((XslRef) it.next());
		}
		int n = elementsList.size();
		for (int i = 0; i < n; i++) {
			gm.add((GrammarElement) elementsList.get(i));
		}
		return gm;
	}

	/**
	 * Requires non-null name and location. The value changes as references and items are added;
	 * equals is identity.
	 */
	public int hashCode() {
		return this.getName().hashCode()
			+ this.getXslRef().size()
			+ map.size()
			+ this.getLocation().hashCode();
	}

	public boolean equals(Object obj) {
		return this == obj;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Parts are joined without separators. For example, name "orders", 2 references, 5 items
		// and location "o.xsd" give "orders25o.xsd".
		buf.append(getName());
		buf.append(getXslRef().size());
		buf.append(map.size());
		buf.append(getLocation());
		return buf.toString();
	}

    /** Serialization support. */
    public Object writeReplace() throws ObjectStreamException {
        // Only the concrete class is written. On reading, that class must offer a public static
        // no-argument create().
        return new SerializableGrammarResolver( getClass() );
    }

    /** Helper that computes a valid default encoding. */
    private static final XmlEncoding computeDefaultEncoding() {
        String property = null;
        try {
            // Any value of the property selects DoNothingEncoding. Exceptions thrown while reading
            // the property, such as a SecurityException, leave UTF-8 as the default.
            property = System.getProperty(DO_NOTHING_ENCODING_PROPERTY);
        }
        catch ( Exception e ) {
            // Ignore all problems.
        }
        
        if (property != null)
            return new DoNothingEncoding();
        else
            return new UTF8Encoding();
    }
    
	/** Serialization helper. */
    private static class SerializableGrammarResolver
		implements Serializable
	{
		static final long serialVersionUID = -2354504216207888379L;
        private Class grammarClass = null;

        /**
         * Leaves grammarClass null until the stream restores it.
         */
        public SerializableGrammarResolver() {}
        
        public SerializableGrammarResolver( Class cls ) {
			grammarClass = cls;
        }
        
        public Object readResolve() throws ObjectStreamException {
			try {
				// Null parameter types find a public no-argument create(). It is invoked with no
				// target, so it must be static.
				Method mth = grammarClass.getMethod("create",(Class[])null);
				return mth.invoke(null, (Object[])null);
			}
			catch( Throwable ex ) {
				// Any failure, including a missing method or an exception thrown by create, is
				// reported as NotSerializableException with the original attached as the cause.
				throw ExceptionUtil.initCause(new NotSerializableException(ex.getMessage()), ex);
			}
		}
    }
}
