package mellano.epi.xml.internal;

/** GAtom interface.
 *  Acts a marker for GrammarDef and NV objects.
 */
public interface GAtom {
    
    /**
     * @return a String containing the tagName for this object.
     * Will be used as a key for searching for attributes in XmlCollection.
     */
    public String getTagName();
    
}
