package mellano.epi.xml.internal;

import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlConfig;

import java.io.PrintStream;
import java.util.Map;

/**
 * GrammarAttribute interface.
 *
 * @see Grammar
 * @see GrammarDef
 * @see GrammarElement
 */

public interface GrammarAttribute {


    /**
     * @return String the tagName
     */
    public String getTagName();
    
    /**
     * Method hasData.
     * @param atrMap Map
     * @param grammar Grammar to search
     * @return boolean
     */
    public boolean hasData(Map atrMap, Grammar grammar);

    /**
     * Method validate.
     * @param atrMap Map
     * @return boolean
     */
    public boolean validate(Map atrMap, Grammar grammar);

    /**
     * Method marshal.
     * @param atrMap Map
     * @param stream OutputSource
     * @param grammar Grammar to search
     * @exception IllegalValueException any problems with attribute values
     */
    public void marshal(Map atrMap, OutputSource stream, 
                        Grammar grammar) throws IllegalValueException;

    /**
     * Method marshal.
     * @param atrMap Map
     * @param stream OutputSource
     * @param grammar Grammar to search
     * @param xmlConf XmlConfig object (config params)
     * @exception IllegalValueException any problems with attribute values
     */
    public void marshal(Map atrMap, OutputSource stream, 
       Grammar grammar, XmlConfig xmlConf) throws IllegalValueException;

    /**
     * Marshals the specified Map that supports atrMap.containsKey(atrTag)
     * with this AttributeClass.
     *
     * @param atrMap Map that supports containsKey(atrTag)
     * @param stream PrintStream to which the AttributeClass is written.
     * @param grammar Grammar the Grammar involved.
     * @exception IllegalValueException any problems with attribute values
     */
    public void marshal(Map atrMap, PrintStream stream, Grammar grammar) throws IllegalValueException;

    /**
     * Marshals the specified Map that supports atrMap.containsKey(atrTag)
     * with this AttributeClass.
     *
     * @param atrMap Map that supports containsKey(atrTag)
     * @param stream PrintStream to which the AttributeClass is written.
     * @param grammar Grammar the Grammar involved.
     * @param xmlConf XmlConfig object (config params)
     * @exception IllegalValueException any problems with attribute values
     */
    public void marshal(Map atrMap, PrintStream stream, 
                        Grammar grammar, XmlConfig xmlConf) throws IllegalValueException;

    /**
     * Get the AttributeType of this Grammar.
     *
     * @return AttributeType - the type enum
     *
     */
    public AttributeType getType();

    /**
     * Method isInherited.
     *
     * @return true if this is an inherited attribute property. 
     *
     */
    public boolean isInherited(GrammarElement xge);
}
