package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TypedList;
import mellano.epi.xml.CreateException;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.ValidationError;
import mellano.epi.xml.XmlConfig;
import mellano.epi.xml.XmlElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used to represent a group of Content objects bound to a named attribute.
 */
public class ContentGroup extends Content {
    /**
     * add() accepts null here, unlike ContentChoice.add; any null entry is cast and dereferenced
     * by validate, marshal and the find methods.
     */
    private ArrayList group = new ArrayList(); // seq. of ContentNodes
    private String atrName = null;
    private Class clsName = null;

    /**
     * Load up the fields from the cons.
     */
    public ContentGroup(String aName, Class cName, int minOccur, int maxOccur) {
        super(minOccur, maxOccur);
        setAtrName(aName);
        clsName = cName;
    }

    /**
     * Load up the fields from the cons.
     */
    public ContentGroup(String aName, Class cName) {
        // This constructor leaves the occurrence limits at -1.
        setAtrName(aName);
        clsName = cName;
    }

    /**
     * Loop through all the Content objects.
     *
     * @param emap
     *            map of all the data keyed by element name.
     * @param grammar
     *            the railroad we are validating against.
     * @param nth
     *            the number of occurances of our tag we have seen to this point.
     * @return the error or null if it is valid.
     * @exception mellano.epi.xml.IllegalValueException
     */
    public ValidationError validate(Map emap, Grammar grammar, int nth) throws IllegalValueException {
        if (emap == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "emap"));
        }

        Content cell = null;
        int i = 0;
        int n = group.size();
        ValidationError rtn = null;
        // Returns the first child error; null if all children pass or the group is empty.
        for (i = 0; i < n && rtn == null; i++) {
            cell = (Content) group.get(i);
            rtn = cell.validate(emap, grammar, nth);
        }
        return rtn;
    }

    /**
     * Loop through all the elements contained by the group trying to mash the data into a string. An error will result if an empty NVPair is passed into the body of an element in the container.
     * For retrieval of the data see the NVPair.getName() and the NVPair.getValue() methods.
     *
     * @param out
     *            the OutputSource we serialize the parsed content to.
     * @param emap
     *            map of all the elements keyed by element name.
     * @param grammar
     *            the railroad we are validating against.
     * @param tabs
     *            the number of tabs to output with each newline to help prettyprint the XML.
     * @param nth
     *            the number of occurances of our tag we have seen to this point.
     * @param xmlConf
     *            the xml configuration describing the details of how to handle the XML.
     * @return true if we should shift the output to the right.
     */
    public boolean marshal(OutputSource out, Map emap, Grammar grammar, int tabs, int nth, XmlConfig xmlConf)
            throws IllegalValueException {
        // Never changed, so this marshal always reports a shift.
        boolean shift = true;

        if (out == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
        }
        // The out check runs first; a null map then returns before any newline is written.
        if (emap == null) { // this xml structure has nothing to do with us.
            return true;
        }

        Content cell = null;
        int n = group.size();

        for (int i = 0; i < n; i++) {
            cell = (Content) group.get(i);
            // A newline is written before each child, even one that then writes nothing.
            XmlLayout.newLine(out);
            boolean alreadyMarshalled = false;

            // Pull out the data.
            NameValuePair nv = (NameValuePair) emap.get(atrName);
            if (nv != null && nv.getValue() != null) {
                Object obj = nv.getValue();

                // Only a TypedList value takes the per-element path; any other value falls through
                // to the child's own marshal.
                if (obj instanceof TypedList) {
                    TypedList tl = (TypedList) obj;
                    List choices = null;
                    // A ContentChoice child offers its own options for matching; any other child
                    // makes this group's children the candidates.
                    if (cell instanceof ContentChoice) {
                        choices = ((ContentChoice) cell).getChoices();
                    } else {
                        choices = getGroup();
                    }
                    int sz = tl.size();
                    for (int j = 0; j < sz; j++) {
                        // Each list entry must be an XmlElement, or the cast throws
                        // ClassCastException.
                        XmlElement groupElement = (XmlElement) tl.get(j);
                        Map groupElementMap = groupElement.getElements();

                        int numChoices = choices.size();
                        for (int k = 0; k < numChoices; k++) {
                            Content choice = (Content) choices.get(k);
                            Collection vals = groupElementMap.values();
                            Iterator itr = vals.iterator();
                            while (itr.hasNext()) {
                                NameValuePair nvPair = (NameValuePair) itr.next();
                                // Matches an option's tag name against the pair's name. The break
                                // only leaves the value scan, so the remaining options and list
                                // entries are still checked.
                                if (choice.getTagName().equals(nvPair.getName())) {
                                    // A matching option must return a GrammarElement from
                                    // getElement; the value is written two tabs deeper.
                                    choice.getElement().marshal(out, nvPair.getValue(), grammar, tabs + 2, xmlConf);
                                    alreadyMarshalled = true;
                                    break;
                                }

                            }

                        }
                    }

                }
                // Once any list entry has been written, the rest of this group's children are
                // skipped: the whole list goes out through the first child.
                if (alreadyMarshalled) {
                    break;
                }
            }

            // Falls back to the child's own marshal when no list entry matched, or when there is
            // no TypedList.
            if (!alreadyMarshalled) {
                cell.marshal(out, emap, grammar, tabs, nth, xmlConf);
            }
        }
        return shift;
    }

    /**
     * Add a Content object to the end of our children.
     *
     * @param element
     *            the Content object to add.
     */
    public boolean add(Content element) {
        // Unlike ContentChoice.add, null is not rejected and duplicates are allowed.
        return group.add(element);
    }

    /**
     * Get a list of all our Content children.
     *
     * @return a list of Content children in the order they were added.
     */
    public List getGroup() {
        return group;
    }

    public void setGroup( Collection x ) {}

    /**
     * Remove a Content object from our children.
     *
     * @param element
     *            the Content object to remove.
     */
    public boolean remove(Content element) {
        // Removes the first equal entry; returns false if it is absent.
        return group.remove(element);
    }

    /**
     * Find the GrammarElement object with the given tag name that our content refers to. If the node is of type ordered/unordered (i.e. it acts as a container node only) then we search
     * our children.
     *
     * @param name
     *            name of the GrammarElement to find.
     * @return the GrammarElement found or null.
     */
    public GrammarElement findElement(String name) {
        if (name == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "name"));
        }

        Content cell = null;
        int i = 0;
        int n = group.size();
        GrammarElement elem = null;
        // Depth-first; the first match in add order is returned.
        for (i = 0; i < n && elem == null; i++) {
            cell = (Content) group.get(i);
            elem = cell.findElement(name);
        }
        return elem;
    }

    /**
     * Find the GrammarElement object with the given tag name that our content refers to. If the node is of type ordered/unordered (i.e. it acts as a container node only) then we search
     * our children which must follow the node above.
     *
     * @param name
     *            name of the GrammarElement to find.
     * @param after
     *            the Content before which there can be no elements.
     * @return the Content object that refers to name or null if the element doesn't exist.
     */
    public Content findElement(String name, String after) {
        if (name == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "name"));
        }

        boolean found = false;
        int i = 0;
        int n = group.size();
        Content rtn = null;
        Content cell = null;

        // If a child holds "after", the search starts at the next child; if none holds it, every
        // child is searched.
        if (after != null) { // find where to begin the search for name.
            for (; i < n; i++) {
                cell = (Content) group.get(i);
                if (cell.findElement(after) != null) {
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
            cell = (Content) group.get(i);
            // "after" is passed down so each child applies the same restriction inside itself.
            rtn = cell.findElement(name, after);
        }
        return rtn;
    }

    /**
     * Find the grammar element with the given class name.
     *
     * @param cls
     *            the Class that we are looking for.
     * @return the grammar element with the given class name.
     */
    public GrammarElement findElementByClass(Class cls) {
        if (cls == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "cls"));
        }

        Content cell = null;
        int i = 0;
        int n = group.size();
        GrammarElement elem = null;
        for (i = 0; i < n && elem == null; i++) {
            cell = (Content) group.get(i);
            elem = cell.findElementByClass(cls);
        }
        return elem;
    }

    /**
     * Get a human readable string representing the name of the tag in an element and the element terminator.
     *
     * @return the string representation of the node type.
     */
    public String getTagName() {
        // "#" is the tag name of a group, so it never equals a real element name in name matching.
        return "#";
    }

    /**
     * @exclude
     *
     * @param aName
     */
    public void setAtrName(String aName) {
        atrName = aName;
    }

    /**
     * @exclude
     *
     * @return the attribute name.
     */
    public String getAtrName() {
        return atrName;
    }

    /**
     * Get the implementation class name.
     *
     * @return the class name.
     */
    public Class getImplClass() {
        return clsName;
    }

    /**
     * Set the implementation class name.
     *
     * @param impl
     *            the class name.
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
        // With no implementation class this returns null; access or instantiation failures are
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
     * Search through all of the group looking for data. Stop when you find one with data.
     *
     * @param groupData
     *            the collable which has all the stuff we're looking for.
     * @return true if there is data for the children, otherwise false.
     */
    public boolean hasData(Map groupData, Grammar grammar) {
        // A null map is not answered here but passed on to each child; an empty group gives false.
        Content cell = null;
        int n = group.size();
        for (int i = 0; i < n; i++) {
            cell = (Content) group.get(i);
            if (cell.hasData(groupData, grammar)) { // one has data so we are done.
                return true;
            }
        }
        return false;
    }

}
