package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.ValidationError;
import mellano.epi.xml.XmlConfig;
import mellano.epi.xml.XmlData;
import mellano.epi.xml.internal.datatypes.XmlString;

import java.util.Map;

/**
 * The GrammarANY is used only to refer to plug-in elements. A plug-in
 * element in XML is an element that has does not have an entry in any
 * Grammar. The GrammarANY contains the Object for which we define the UPI.<br>
 * Example:<br>
 * <Abc><br>
 * <ANY><br>
 * <def><br>
 * ....<br>
 * </def>
 * </ANY><br>
 * </Abc><br>
 *
 * @see Grammar
 * @see GrammarElement
 * @see GrammarDef
 */


public class GrammarANY extends GrammarElement {

    public final static String tagNameCN="ANY";

    /**
     * Creates a new Grammar element
     */
    public GrammarANY(String tName, String nvKey) {
        super(tName, nvKey);
    }

    /**
     * Creates a new Grammar element
     */
    public GrammarANY(String tName) {
        super(tName);
    }


    /**
     * Creates a new Grammar element
     */
    public GrammarANY() {
        // The default ANY definition uses the tag ANY and a plain string data type.
        super(tagNameCN, String.class, new XmlString());
    }

    /**
     * Method validate.
     * @param obj Object
     * @param grammar Grammar to search
     * @return ValidationError
     */
    public ValidationError validate(Object obj, Grammar grammar) throws IllegalValueException {
        if (obj == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"obj"));
        if (grammar == null) 
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));
        // The ANY wrapper has no rules of its own. The object is validated by whichever element
        // the grammar registers for its runtime class.
        GrammarElement elem = grammar.findElementByClass(obj.getClass());
        return elem.validate(obj, grammar);
    }

    /**
     * Method marshal.
     * @param os OutputSource
     * @param obj Object
     * @param grammar Grammar to search
     * @param tab The starting level
     * @param isRoot - true when marshalling the root element
     * @exception mellano.epi.xml.IllegalValueException if invalid data in object
     */

    public void marshal(OutputSource os, Object obj, 
                        Grammar grammar, int tab, boolean isRoot) throws IllegalValueException {
        marshal(os, obj, grammar, tab, isRoot, XmlConfig.defaultConfCN);
    }
    

    /**
     * Method marshal.
     * @param os OutputSource
     * @param obj Object
     * @param grammar Grammar to search
     * @param tab The starting level
     * @param isRoot - true when marshalling the root element
     * @param xmlConf - XmlConfig object - configuration properties
     * @exception mellano.epi.xml.IllegalValueException if invalid data in object
     */
    public void marshal(OutputSource os, Object obj, 
                        Grammar grammar, int tab, boolean isRoot,
       XmlConfig xmlConf) throws IllegalValueException {
        if (os == null) throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"out"));
        // The instanceof test also rejects null. The object must be XmlData because the plug-in
        // value is read from its element map.
        if (obj == null || !(obj instanceof XmlData)) 
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"obj"));
        if (grammar == null) 
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"grammar"));
        XmlData xmlDat =  (XmlData)obj;
        Map emap = xmlDat.getElements();
        // Looked up by the NV key, which is the tag name when no key was given.
        NameValuePair nv = (NameValuePair) emap.get(getNVKey());
        // A missing entry or a null value writes nothing and raises no error.
        if (nv != null && nv.getValue() != null) {
            GrammarElement elem = grammar.findElementByClass(nv.getValue().getClass());
            // No ANY tag is written. The plug-in element is marshalled at this position with the
            // same tab and isRoot.
            elem.marshal(os, nv.getValue(), grammar, tab, isRoot, xmlConf);
        }
    }
}
