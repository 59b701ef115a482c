package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlConfig;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * GrammarAttrGroup projects an Grammar entry for an XML
 * group of attributes.<br>
 * Example:<br> &ltGroup Name="GroupA"&gt
 * &ltattribute Name="attribute1" ... &gt
 * &ltattribute Name="attribute2" ... &gt
 * &lt/Group&gt
 *
 * @see Grammar
 * @see GrammarAttributeCls
 */

public class GrammarAttrGroup extends GrammarDef implements GrammarAttribute {

    /**
     * Members are kept in insertion order, duplicates included. They may be attributes or nested
     * groups, and marshal writes them in this order.
     */
    private ArrayList group = new ArrayList();

    /**
     * Constructor for GrammarAttrGroup
     */
    public GrammarAttrGroup(String tName, Class cName) {
        // Only the tag name is set. No data type is assigned, so getDataType returns null for a
        // group.
        super(tName);
    }

    /**
     * Method hasData.
     * @param atrMap Map
     * @param grammar Grammar to search
     * @return boolean
     */
    public boolean hasData(Map atrMap, Grammar grammar) {
        // True as soon as any member, including a nested group, has data. An empty group has no
        // data.
        Iterator it = group.iterator();
        while (it.hasNext()) {
            GrammarAttribute atr = (GrammarAttribute)it.next();
            if (atr.hasData(atrMap, grammar))
                return true;
        }
        return false;
    }

    /**
     * Method validate.
     * @param atrMap Map
     * @return boolean
     */
    public boolean validate(Map atrMap, Grammar grammar) {
        // Stops at the first member that fails. An empty group always validates.
        Iterator it = group.iterator();
        while (it.hasNext()) {
            GrammarAttribute atr = (GrammarAttribute)it.next();
            if (!atr.validate(atrMap, grammar))
                return false;
        }
        return true;
    }

    /**
     * Method marshal.
     * @param atrMap Map
     * @param stream OutputSource
     * @param grammar Grammar
     */
    public void marshal(Map atrMap, OutputSource stream, Grammar grammar) throws IllegalValueException {
        marshal(atrMap, stream, grammar, XmlConfig.defaultConfCN);
    }
    

    /**
     * Method marshal.
     * @param atrMap        Map
     * @param stream        OutputSource
     * @param grammar       Grammar
     * @param xmlConf       XmlConfig object - configuration parameters
     */
    public void marshal(Map atrMap, OutputSource stream, 
      Grammar grammar, XmlConfig xmlConf) throws IllegalValueException {
        // Each member writes its own attribute, so output order follows the group list.
        Iterator it = group.iterator();
        while (it.hasNext()) {
            GrammarAttribute atr = (GrammarAttribute)it.next();
            atr.marshal(atrMap, stream, grammar, xmlConf);
        }
    }


    /**
     * Marshals the specified Map that supports atrMap.containsKey(atrTag)
     * with this AttributeClass.
     *
     * @param atrMap Map that supports containsKey(atrTag)
     * @param stream PrintStream to which the AttributeClass is written.
     * @param grammar Grammar the Grammar involved.
     * @exception IllegalValueException any problems with attribute value
     */
    public void marshal(Map atrMap, PrintStream stream, 
                        Grammar grammar) throws IllegalValueException {
        if (stream == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"stream"));
        marshal(atrMap, new OutputSource(stream), grammar, XmlConfig.defaultConfCN);
    }


    /**
     * Marshals the specified Map that supports atrMap.containsKey(atrTag)
     * with this AttributeClass.
     *
     * @param atrMap Map that supports containsKey(atrTag)
     * @param stream PrintStream to which the AttributeClass is written.
     * @param grammar Grammar the Grammar involved.
     * @param xmlConf XmlConfig object - config properties
     * @exception IllegalValueException any problems with attribute value
     */
    public void marshal(Map atrMap, PrintStream stream, Grammar grammar,
                        XmlConfig xmlConf) throws IllegalValueException {
        if (stream == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"stream"));
        marshal(atrMap, new OutputSource(stream), grammar, xmlConf);
    }


    /**
     * Method findAttribute. Searches nested groups as well.
     * @param name attribute name
     * @return GrammarAttributeCls
     */
    public GrammarAttributeCls findAttribute(String name) {
        GrammarAttributeCls rtn=null;
        if (name == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"name"));
        Iterator it = group.iterator();
        while (it.hasNext()) {
            GrammarAttribute atr = (GrammarAttribute)it.next();
            // Nested groups are searched depth-first before later members. The first match wins,
            // so a name repeated across groups resolves to the earliest one.
            if (atr instanceof GrammarAttrGroup) {
                GrammarAttrGroup group = (GrammarAttrGroup)atr;
                rtn=group.findAttribute(name);
                if(rtn!=null)
                    return rtn;
                continue;
            }
            // Any member that is not a group is assumed to be a GrammarAttributeCls.
            if (atr.getTagName().equals(name))
                return (GrammarAttributeCls)atr;
        }
        return null;
    }

    /**
     * Method add.
     * @param atr GrammarAttribute
     * @return True if changed, false otherwise
     */
    public boolean add(GrammarAttribute atr) {
        // A null argument is ignored and returns false, while remove rejects null with an
        // exception.
        if (atr != null)
            return group.add(atr);
        return false;
    }

    /**
     * Method getGroup.
     * @return Collection of attributes (GrammarAttribute)
     */
    public Collection getGroup() {
        // This is the live list, so changes made through it alter this group.
        return group;
    }

    /**
     * Get the AttributeType of this Grammar. Always implied for a Group.
     *
     * @return AttributeType - the type enum
     *
     */
    public AttributeType getType() {
        return AttributeType.impliedCN;
    }

    /**
     * Method remove.
     * @param atr GrammarAttribute
     * @return True if changed, false otherwise
     */
    public boolean remove(GrammarAttribute atr) {
        if (atr != null)
            return group.remove(atr);
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"atr"));
    }

    /**
     * Method remove.
     * @param name - name of attribute to remove.
     * @return True if changed, false otherwise
     */
    public boolean remove(String name) {
        if (name != null) {
            // Only direct members are removed. A match found inside a nested group is not in this
            // list, so the result is false.
            GrammarAttribute atr=findAttribute(name);
            if(atr!=null)
                return group.remove(atr);
            return false;
        }
        throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN,"name"));
    }
    
    public boolean isInherited(GrammarElement ge) {
        // A group never counts as inherited, whatever element is asked about.
        return false;
    }
}
