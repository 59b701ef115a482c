package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.DatTransient;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.XmlConfig;
import mellano.epi.xml.internal.datatypes.XmlString;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * GrammarAttributeCls projects an Grammar entry for an XML
 * attribute.<br>
 * Example:<br> &ltAttribute Name="name" ... &gt
 *
 * @see Grammar
 * @see GrammarDef
 * @see GrammarElement
 */

public class GrammarAttributeCls extends GrammarDef
			    implements GrammarAttribute, DatTransient {

    /**
     * Attributes built without an explicit type stay implied, so they are not mandatory.
     */
    private AttributeType type = AttributeType.impliedCN;
    /**
     * The owning element, compared by identity in isInherited.
     */
    private GAtom parent = null;
    protected boolean whiteSpace = false;

    /**
     * public constructor.
     */
    public GrammarAttributeCls (String tName, SimpleType xmlType, AttributeType atrType, 
                                 boolean ws, GAtom elem) {
	super(tName, xmlType);
	setWhiteSpace(ws);
	setType(atrType);
        setParent(elem);
    }

    /**
     * public constructor.
     */
    public GrammarAttributeCls (String tName, SimpleType xmlType, AttributeType atrType, GAtom elem) {
	super(tName, xmlType);
	setType(atrType);
        setParent(elem);
    }

    /**
     * public constructor.
     */
    public GrammarAttributeCls (String tName, SimpleType xmlType, GAtom elem) {
	super(tName, xmlType);
        setParent(elem);
    }

    /**
     * public constructor.
     */
    public GrammarAttributeCls (String tName, boolean ws, AttributeType atrType, GAtom elem) {
	// Constructors without a SimpleType use a plain string data type. Those without a flag leave
	// whiteSpace false.
	super(tName, new XmlString());
	setWhiteSpace(ws);
	setType(atrType);
        setParent(elem);
    }

    /**
     * public constructor.
     */
    public GrammarAttributeCls (String tName, boolean ws, GAtom elem) {
	super(tName, new XmlString());
	setWhiteSpace(ws);
        setParent(elem);
    }

    /**
     * public constructor.
     */
    public GrammarAttributeCls (String tName, AttributeType type, GAtom elem) {
	super(tName, new XmlString());
	setType(type);
        setParent(elem);
    }

    /**
     * public constructor.
     */
    public GrammarAttributeCls (String tName, GAtom elem) {
	super(tName, new XmlString());
        setParent(elem);
    }

    
    /**
     * A new list is built on every call, so callers may change it freely.
     */
    public Collection getTransientAttributes() {
        List rtn = new ArrayList();
        rtn.add("Facets");
        return rtn;    
    }
    
    private void setParent(GAtom elem) {
        parent = elem;
    }

    /**
     * Method hasData.
     * @param atrMap Map
     * @param grammar Grammar to search
     * @return boolean true if this attribute has data
     */
    public boolean hasData(Map atrMap, Grammar grammar) {
        if (grammar == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));
	// A null or empty map means no data rather than an error, but a null grammar still throws
	// first.
	if (atrMap != null && !atrMap.isEmpty()) {
            NameValuePair nv = (NameValuePair) atrMap.get(getTagName());
	    if (nv != null) {
		// A present pair whose value the data type treats as empty still counts as no data.
		return getDataType().hasData(nv.getValue());
            }
	}
	return false;
    }

    /**
     * Method validate.
     * @param atrMap Map
     * @return true if valid
     */
    public boolean validate(Map atrMap, Grammar grammar) {
        if (atrMap == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"atrMap"));
        if (grammar == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));
        NameValuePair nv = (NameValuePair) atrMap.get(getTagName());
	if((nv!=null) && (nv.getValue()!=null)) {
	    // An empty value is not checked by the data type. It falls through to the attribute-type
	    // rule below.
	    if (getDataType().hasData(nv.getValue())) {
                return getDataType().validate(nv.getValue());
            }
	}
        // without a value only these attribute types are valid
        switch (type.value) {
	    // Any type other than implied, fixed or optional is invalid when the value is absent or empty.
	    case AttributeType.impliedEnumValCN:
	    case AttributeType.fixedEnumValCN:
	    case AttributeType.optionalEnumValCN:
                return true;
        }
        return false;
    }

    /**
     * Method marshal.
     * @param atrMap Map
     * @param stream OutputSource
     * @param grammar Grammar
     * @exception IllegalValueException any problems with attribute values
     */
    public void marshal(Map atrMap, OutputSource stream, Grammar grammar) throws IllegalValueException {
       marshal(atrMap, stream, grammar, XmlConfig.defaultConfCN);
    }

    /**
     * Method marshal.
     * @param atrMap    Map
     * @param stream    OutputSource
     * @param grammar   Grammar
     * @param xmlConf   XmlConfig - configuration properties
     * @exception IllegalValueException any problems with attribute values
     */
    public void marshal(Map atrMap, OutputSource stream, 
       Grammar grammar, XmlConfig xmlConf) 
       throws IllegalValueException {
        if (stream == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"stream"));
        if (atrMap == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"atrMap"));
        if (grammar == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));

        NameValuePair nv = (NameValuePair) atrMap.get(getTagName());
        // An attribute absent from the map writes nothing and never reaches the skipper.
        if(nv == null) return;
        String str = null;

	Object value = nv.getValue();
        // The skipper is consulted before any conversion, so skipped values are never formatted.
        if (grammar.getAttributeSkipper().shouldSkip(this, value))
            return;

        // A null value becomes "" only for a required attribute. Otherwise str stays null and
        // nothing is written.
        if (value == null) {
	    if (isMandatory()) {
                str = "";
            }
	} else if (value instanceof String) {
            // Strings are written as given and bypass the data type's formatting.
            str = (String)value;
        } else {
	    str = getDataType().toString(value);
	}

        // An empty string is written only when the attribute is required or the config asks for
        // empty strings. For example, "" on an implied attribute with useEmptyString false is
        // omitted.
        if (str != null && (str.length() > 0 ||
                            isMandatory() ||
                            xmlConf.useEmptyString())) {
            // Written under its own tag name. With a name space set, the name has the form
            // "prefix:tag namespace".
            XmlLayout.filterEncodeAndAddAttribute(stream, 
              getQualifiedName(null,false),
              str,
              grammar.getEncoding());
        }
    }
    

    /**
     * converts the object argument into a string representation based on 
     * the DataType.
     *
     * @param obj Object to be converted.
     * @return String - string representation of object obj. This method
     * returns null if the input object is null and the attribute is not
     * required.
     */
    public String toString(Object obj) {
        // Follows the same null and String rules as marshal, so both produce the same text.
        if(obj == null) {
            if(isMandatory()) return "";
            else {
                return null;
            }
        } else if(obj instanceof String) {
            return (String)obj;
        } else {
            if(getDataType() != null) {
		return getDataType().toString(obj);
            } else {
                return String.valueOf(obj);
            }
        }
    }


    /**
     * Marshals the specified Map that supports atrMap.containsKey(atrTag)
     * with this AttributeClass.
     *
     * @param atrMap Map that supports containsKey(atrTag)
     * @param stream PrintStream to which the AttributeClass is written.
     * @param grammar Grammar the Grammar involved.
     * @exception IllegalValueException any problems with attribute values
     */
    public void marshal(Map atrMap, PrintStream stream, 
                        Grammar grammar) throws IllegalValueException {
        if (stream == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"stream"));
        marshal(atrMap, new OutputSource(stream), grammar,
                XmlConfig.defaultConfCN);
    }

    /**
     * Marshals the specified Map that supports atrMap.containsKey(atrTag)
     * with this AttributeClass.
     *
     * @param atrMap Map that supports containsKey(atrTag)
     * @param stream PrintStream to which the AttributeClass is written.
     * @param grammar Grammar the Grammar involved.
     * @param xmlConf XmlConfig - object (configuration properties)
     * @exception IllegalValueException any problems with attribute values
     */
    public void marshal(Map atrMap, PrintStream stream,
                        Grammar grammar, XmlConfig xmlConf) throws IllegalValueException {
        if (stream == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"stream"));
        marshal(atrMap, new OutputSource(stream), grammar, xmlConf);
    }



    /** 
     * Get whether to process whitespace when converting String to object.
     *
     * @return boolean where true is process whitespace and false will not.
     *
     */
    public boolean getWhiteSpace() {
	return whiteSpace;
    }

    /** 
     * Set whether to process whitespace when converting String to object.
     *
     * @param flag boolean where true is process whitespace and false will not.
     *
     */
    public void setWhiteSpace(boolean flag) {
	whiteSpace = flag;
    }

    /**
     * Method setFacets.
     * Set validation Constraint objects for the DataType of this parameter.
     *
     * @param constraints - Collection of Constraints.
     * @exception IllegalValueException - if the DataType rejects the
     * constraints.
     *
     */
    public void setFacets(Collection constraints) throws IllegalValueException {
	getDataType().setFacets(constraints);
    }

    /** 
     * Method getFacets. Returns a collection of
     * Constraint objects attached to the DataType for this parameter,
     * plus the whiteSpace Constraint.
     *
     * @return Collection of Constraint.
     *
     */
    public Collection getFacets() {
        // The whiteSpace flag is not held by the data type. It is appended to the data type's
        // collection as an extra Constraint.
        Collection rtn=getDataType().getFacets();
        rtn.add(new Constraint(Facet.whiteSpaceCN, getWhiteSpace()?Boolean.TRUE:Boolean.FALSE));
	return rtn;
    }

    /**
     * Method isMandatory.
     * @return boolean
     */
    public boolean isMandatory() {
        // Only requiredCN counts as mandatory. Every other type allows a missing value when
        // marshalling.
        if(type == AttributeType.requiredCN) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the AttributeType of this Grammar.
     *
     * @return AttributeType - the type enum
     *
     */
    public final AttributeType getType() {
	return type;
    }

    /**
     * Set the AttributeType for this Grammar.
     *
     * @param flag - the type enum
     *
     */
    public final void setType(AttributeType flag) {
	type = flag;
    }

    public Object valueOf(String str) throws IllegalValueException {
        return getDataType().valueOf(str);
    }


    public boolean isInherited(GrammarElement ge) {
        boolean retval = false;
        // Inherited means owned by an element other than ge. An attribute with no parent is never
        // inherited.
        if (parent != null && parent != ge) {
            retval = true;
        }
        return retval;
    }
}
