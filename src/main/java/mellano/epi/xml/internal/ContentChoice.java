package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.CreateException;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.ValidationError;
import mellano.epi.xml.XmlConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used to represent a list of choices. This class corresponds to the choice, sequence, all choice in an XML Schema. If the content choice has a classname attached then the
 * elements contained by the choice correspond to a set of elements from that class and is represented by each one of the elements below the choice. Otherwise this acts like a container
 * element and the children of the choice correspond to a single container element.
 */
public class ContentChoice extends Content {
    /**
     * Holds Content only, and add() rejects null. getChoices() returns this list itself, so
     * ContentGroup and other callers that read it see later changes.
     */
    private ArrayList choices = new ArrayList(); // seq. of ContentNodes
    private Class clsName = null;

    /**
     * Load up the fields from the Schema.
     */
    public ContentChoice(Class cName, int minOccur, int maxOccur) {
        super(minOccur, maxOccur);
        clsName = cName;
    }

    /**
     * Load up the fields from the Schema allowing a cname to be added later.
     */
    public ContentChoice(int minOccur, int maxOccur) {
        super(minOccur, maxOccur);
    }

    /**
     * Load up the fields from the Schema.
     */
    public ContentChoice(Class cName) {
        // This constructor leaves the occurrence limits at -1.
        clsName = cName;
    }

    /**
     * Load up the fields from the Schema allowing a cname to be added later.
     */
    public ContentChoice() {
    }

    /**
     * Look through the choices array looking for obj and return the Content that contains that element.
     * 
     * @param obj object to find.
     */
    protected Content find(Object obj) {
        // A null object returns null. The first child, in add order, that knows the object's exact
        // runtime class wins.
        if (obj != null) {
            Class cls = obj.getClass();
            Content node = null;
            int n = choices.size();
            for (int i = 0; i < n; i++) {
                node = (Content) choices.get(i);
                if (node.findElementByClass(cls) != null) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Loop through all the Content objects in the choice, once one validates then pass the information up.
     * 
     * @param emap map of all the data keyed by element name.
     * @param grammar the railroad we are validating against.
     * @param nth the number of occurances of our tag we have seen to this point.
     * @return the error or null if it is valid.
     * @exception IllegalValueException
     */
    public ValidationError validate(Map emap, Grammar grammar, int nth) throws IllegalValueException {
        if (emap == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "emap"));
        }

        Content node = null;
        int i = 0;
        int n = choices.size();
        ValidationError rtn = null;
        // Stops at the first child that reports an error and returns it; null means every child
        // passed, including when there are no children.
        for (i = 0; i < n && rtn == null; i++) {
            node = (Content) choices.get(i);
            rtn = node.validate(emap, grammar, nth);
        }
        return rtn;
    }

    /**
     * Loop through all the elements contained by the choice trying to mash the data into a string. An error will result if an empty NVPair is passed into the body of an element in the container.
     * For retrieval of the data see the NVPair.getName() and the NVPair.getValue() methods.
     * 
     * @param out the OutputSource we serialize the parsed content to.
     * @param emap map of all the elements keyed by element name.
     * @param grammar the railroad we are validating against.
     * @param tabs the number of tabs to output with each newline to help prettyprint the XML.
     * @param nth the number of occurances of our tag we have seen to this point.
     * @param xmlConf the xml configuration describing the details of how to handle the XML.
     * @return true if we should shift the output to the right.
     */
    public boolean marshal(OutputSource out, Map emap, Grammar grammar, int tabs, int nth, XmlConfig xmlConf)
            throws IllegalValueException {
        // Stays false when no child is written; otherwise it holds the result of the last child
        // written.
        boolean shift = false;

        if (out == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
        }
        // The out check runs first, so a null stream is still rejected even when there is no data.
        if (emap == null) { // this xml structure has nothing to do with us.
            return true;
        }

        Content node = null;
        int n = choices.size();

        for (int i = 0; i < n; i++) {
            node = (Content) choices.get(i);
            boolean doMarshal = node.hasData(emap, grammar);
            // For schema grammars, a child with no data is still written if the map holds an entry
            // under its NV key.
            if (!doMarshal && (grammar.getType() == GrammarType.SchemaCN)) {
                doMarshal |= (emap.get(node.getNVKey()) != null);
            }
            if (doMarshal) {
                // Every child that has data is written, not only the first one found.
                shift = node.marshal(out, emap, grammar, tabs, nth, xmlConf);
            }
        }
        return shift;
    }

    /**
     * Get a list of all our Content children.
     *
     * @return a list of Content children in the order they were added.
     */
    public List getChoices() {
        return choices;
    }

    public void setChoices( Collection x ) {}

    /**
     * Add a Content object to the end of our children.
     * 
     * @param element the Content object to add.
     */
    public boolean add(Content element) {

        if (element == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "element"));
        }
        // Duplicates are allowed; ArrayList.add always returns true.
        return choices.add(element);
    }

    /**
     * Remove a Content object from our children.
     * 
     * @param element the Content object to remove.
     */
    public boolean remove(Content element) {

        if (element == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "element"));
        }
        // Removes the first equal entry; returns false if it is absent.
        return choices.remove(element);
    }

    /**
     * Find the GrammarElement object with the given tag name that our content refers to. If the node is of type ordered/unordered (i.e. it acts as a container node only) then we search
     * our children.
     *
     * @param name name of the GrammarElement to find.
     * @return the GrammarElement attached to this node.
     */
    public GrammarElement findElement(String name) {
        if (name == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "name"));
        }

        Content node = null;
        GrammarElement elem = null;
        int i = 0;
        int n = choices.size();
        // Depth-first; the first match in add order is returned.
        for (i = 0; i < n && elem == null; i++) {
            node = (Content) choices.get(i);
            elem = node.findElement(name);
        }
        return elem;
    }

    /**
     * Find the GrammarElement object with the given tag name that our content refers to. If the node is of type ordered/unordered (i.e. it acts as a container node only) then we search
     * our children which must follow the node above.
     *
     * @param name name of the GrammarElement to find.
     * @param after the Content before which there can be no elements.
     * @return the Content object that refers to name or null if the element doesn't exist.
     */
    public Content findElement(String name, String after) {
        if (name == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "name"));
        }

        boolean found = false;
        int i = 0;
        int n = choices.size();
        Content rtn = null;
        Content node = null;

        // If a child holds "after", the search starts at the next child; for example, with
        // children [A, B, C] and "after" inside B, only C is searched. If no child holds it, every
        // child is searched.
        if (after != null) { // find where to begin the search for name.
            for (; i < n; i++) {
                node = (Content) choices.get(i);
                if (node.findElement(after) != null) {
                    // Advanced here because a break skips the loop's own increment.
                    i++;
                    found = true;
                    break;
                }
            }
            if (!found) { // after wasn't found in the child nodes so start from 0.
                i = 0;
            }
        }
        for (; i < n && rtn == null; i++) { // actually look for the element now.
            node = (Content) choices.get(i);
            // "after" is passed down so each child applies the same restriction inside itself.
            rtn = node.findElement(name, after);
        }
        return rtn;
    }

    /**
     * Find the grammar element with the given class name.
     * @param cls the Class that we are looking for.
     * @return the grammar element with the given class name.
     */
    public GrammarElement findElementByClass(Class cls) {
        if (cls == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "cls"));
        }

        Content node = null;
        GrammarElement elem = null;
        int i = 0;
        int n = choices.size();
        for (i = 0; i < n && elem == null; i++) {
            node = (Content) choices.get(i);
            elem = node.findElementByClass(cls);
        }
        return elem;
    }

    /**
     * Get the implementation class name.
     * @return the class name.
     */
    public Class getImplClass() {
        return clsName;
    }

    /**
     * Set the implementation class name.
     * @param impl the class name.
     */
    public void setImplClass(Class impl) {
        clsName = impl;
    }

    /**
     * Create a instance of the implementation class.
     * 
     * @return the new Object instance.
     */
    public Object newInstance() throws CreateException {
        Object rtn = null;
        // With no implementation class this returns null instead of throwing. Otherwise the class
        // needs an accessible no-argument constructor, and access or instantiation failures are
        // wrapped in CreateException with the class name.
        if (getImplClass() != null) {
            try {
                rtn = getImplClass().newInstance();
            } catch (IllegalAccessException e) {
                throw new CreateException(getImplClass().getName(), e, null);
            } catch (InstantiationException e) {
                throw new CreateException(getImplClass().getName(), e, null);
            }
        }
        return rtn;
    }

    /**
     * Get a human readable string representing the name of the tag in an element and the element terminator.
     *
     * @return the string representation of the node type.
     */
    public String getTagName() {
        // "|" is the tag name of a choice, so it never equals a real element name in
        // ContentGroup's name matching.
        return "|";
    }

    /**
     * Search through all of the choices looking for one that contains some data. As we have a choice the first one with data is the data we will marshall to xml.
     * 
     * @param groupData the collable which has all the stuff we're looking for.
     * @return true if there is data for the children, otherwise false.
     */
    public boolean hasData(Map groupData, Grammar grammar) {
        // A null map gives false here, while marshal treats a null map as nothing to do and
        // returns true.
        if (groupData == null) {
            return false;
        }
        Content elem = null;
        Iterator chIt = choices.iterator();
        while (chIt.hasNext()) {
            elem = (Content) chIt.next();
            if (elem.hasData(groupData, grammar)) { // one has data so we are done.
                return true;
            }
        }
        return false;
    }

}
