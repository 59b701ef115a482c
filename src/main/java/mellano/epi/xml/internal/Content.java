package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.CreateException;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.ValidationError;
import mellano.epi.xml.XmlConfig;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Map;

/**
 * Base class for content objects that make up Schema content.
 */
public abstract class Content implements GAtom {
    /** A constant search index value indicating failure */
    public static final int badIndexCN = -1;

    /**
     * -1 means the limit was never set; the no-argument constructor leaves both limits at -1.
     */
    private int min = -1;
    private int max = -1;
    private boolean mixed = false;
    private GAtom parent = null;

    /**
     * Create content with the given occurrence limits and parent.
     */
    protected Content(int minOccur, int maxOccur, GAtom elem) {
        // The setters take any int, including negatives, and do not check that min is no greater
        // than max.
        setMaxOccurs(maxOccur);
        setMinOccurs(minOccur);
        setParent(elem);
    }

    /**
     * Create content with the given occurrence limits.
     */
    protected Content(int minOccur, int maxOccur) {
        // This constructor leaves the parent null.
        setMaxOccurs(maxOccur);
        setMinOccurs(minOccur);
    }

    /**
     * @exclude
     */
    protected Content() {
    }

    /**
     * @exclude
     */
    protected void setParent(GAtom elem) {
        parent = elem;
    }

    /**
     * @exclude
     */
    protected GAtom getParent() {
        return parent;
    }

    /**
     * @exclude
     */
    public int getMaxOccurs() {
        return max;
    }

    /**
     * @exclude
     */
    public void setMaxOccurs(int maxOccur) {
        // No range check; callers are responsible for sensible limits.
        max = maxOccur;
    }

    /**
     * @exclude
     */
    public int getMinOccurs() {
        return min;
    }

    /**
     * @exclude
     */
    public void setMinOccurs(int minOccur) {
        min = minOccur;
    }

    /**
     * @exclude
     */
    public boolean isMixed() {
        return mixed;
    }

    /**
     * @exclude
     */
    public void setMixed(boolean flag) {
        mixed = flag;
    }

    /**
     * Return true if the given object is some kind of collection.
     * 
     * @param type object to test.
     * @return true if the given object is some kind of collection, otherwise false.
     */
    protected boolean isCollection(Object type) {
        boolean rtn = false;
        // Only java.util.Collection counts, so arrays, Maps and null all give false.
        if (type instanceof Collection) {
            rtn = true;
        }
        return rtn;
    }

    /**
     * Validate the element part of the node.
     * 
     * @param emap map of all the elements keyed by element name.
     * @param grammar the grammar that we are validating.
     * @param nth the number of occurances of our tag we have seen to this point.
     * @return the validation error for this element or null if the element is valid.
     * @exception IllegalValueException
     */
    public abstract ValidationError validate(Map emap, Grammar grammar, int nth) throws IllegalValueException;

    /**
     * Write the element part of the node to OutputSource using the default config.
     * 
     * @param out the OutputSource we serialize the parsed content to.
     * @param emap map of all the elements keyed by element name.
     * @param grammar the calling Grammar object.
     * @param tabs the number of tabs to output with each newline to help prettyprint the XML.
     * @param ndx the number of occurances of our tag we have seen to this point.
     * @return true if we should shift the output to the right.
     * @exception IllegalValueException
     */
    public final boolean marshal(OutputSource out, Map emap, Grammar grammar, int tabs, int ndx)
            throws IllegalValueException {
        // Final, so subclasses change output only through the six-argument OutputSource version.
        return marshal(out, emap, grammar, tabs, ndx, XmlConfig.defaultConfCN);
    }

    /**
     * Write the element part of the node to OutputSource using the given element config.
     * 
     * @param out the OutputSource we serialize the parsed content to.
     * @param emap map of all the elements keyed by element name.
     * @param grammar the calling Grammar object.
     * @param tabs the number of tabs to output with each newline to help prettyprint the XML.
     * @param ndx the number of occurances of our tag we have seen to this point.
     * @param xmlConf the xml configuration describing the details of how to handle the XML.
     * @return true if we should shift the output to the right.
     * @exception IllegalValueException
     */
    public abstract boolean marshal(OutputSource out, Map emap, Grammar grammar, int tabs, int ndx, XmlConfig xmlConf)
            throws IllegalValueException;

    /**
     * Write the element part of the node to a PrintStream using the default config.
     * 
     * @param out the PrintStream we serialize the parsed content to.
     * @param emap map of all the elements keyed by element name.
     * @param grammar the calling Grammar object.
     * @param tabs the number of tabs to output with each newline to help prettyprint the XML.
     * @param ndx the number of occurances of our tag we have seen to this point.
     * @return true if we should shift the output to the right.
     * @exception IllegalValueException
     */
    public boolean marshal(PrintStream out, Map emap, Grammar grammar, int tabs, int ndx) throws IllegalValueException {
        // Uses the default config; like the OutputSource path, it ends in the six-argument
        // marshal.
        return marshal(out, emap, grammar, tabs, ndx, XmlConfig.defaultConfCN);
    }

    /**
     * Write the element part of the node to a PrintStream using the given element config.
     * 
     * @param out the PrintStream we serialize the parsed content to.
     * @param emap map of all the elements keyed by element name.
     * @param grammar the calling Grammar object.
     * @param tabs the number of tabs to output with each newline to help prettyprint the XML.
     * @param ndx the number of occurances of our tag we have seen to this point.
     * @param xmlConf the xml configuration describing the details of how to handle the XML.
     * @return always true.
     * @exception IllegalValueException
     */
    public boolean marshal(PrintStream out, Map emap, Grammar grammar, int tabs, int ndx, XmlConfig xmlConf)
            throws IllegalValueException {
        // Checked here, before wrapping, so the error names "out" instead of failing inside
        // OutputSource.
        if (out == null) {
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
        }
        // The child's shift result is dropped; this variant always returns true.
        marshal(new OutputSource(out), emap, grammar, tabs, ndx, xmlConf);
        return true;
    }

    /**
     * Find the GrammarElement object with the given tag name that our content refers to. If the node is of type ordered/unordered (i.e. it acts as a container node only) then we search
     * our children.
     *
     * @param name name of the GrammarElement to find.
     * @return the GrammarElement found or null.
     */
    public abstract GrammarElement findElement(String name);

    /**
     * Find the GrammarElement object with the given tag name that our content refers to. If the node is of type ordered/unordered (i.e. it acts as a container node only) then we search
     * our children which must follow the node above.
     *
     * @param name name of the GrammarElement to find.
     * @param after the Content before which there can be no elements.
     * @return the Content object that refers to name or null if the element doesn't exist.
     */
    public abstract Content findElement(String name, String after);

    /**
     * Find the grammar element with the given class name.
     * @param cls the Class that we are looking for.
     * @return the grammar element with the given class name.
     */
    public abstract GrammarElement findElementByClass(Class cls);

    /**
     * @exclude
     * @return the new Object instance.
     */
    public abstract Object newInstance() throws CreateException;

    /**
     * @exclude
     */
    public Object saveContent(Object root, GrammarElement ge, Grammar gr) {
        // Default keeps the root unchanged; subclasses that bind content to objects override this.
        return root;
    }

    /**
     * Find if any of the data being validated has any data to marhsall. This is the same as validate except it just returns a boolean. The version in Content handles the returning of true if the
     * object is valid for marshalling.
     * <p>
     * Content doesn't do any error to string mapping so it won't allocate that data.
     *
     * @param emap map of all the elements keyed by element name.
     * @param grammar the grammar this data corresponds to.
     * @return true if there is data to validate, also true if it shouldn't be validated, otherwise false.
     *
     */
    public abstract boolean hasData(Map emap, Grammar grammar);

    /**
     * Find the GrammarElement the node refers to (if it does).
     *
     * @return the GrammarElement attached to this node.
     */
    public GrammarElement getElement() {
        // ret null for non-grammar elements.
        return null;
    }

    /**
     * @exclude
     * @return the key into the data row.
     */
    public String getNVKey() {
        // Null means the node has no data-row key; ContentChoice.marshal looks this key up in the
        // data map.
        return null;
    }

}
