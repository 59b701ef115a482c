package mellano.epi.xml;

import mellano.epi.xml.internal.GrammarAttribute;

/**
 * setCurrentElement is called for an element before shouldSkip is asked about that element's
 * attributes.
 */
public interface AttributeSkipper {
    /** Tell the skipper about the current element */
    public void setCurrentElement(XmlData elem);
     
    /** Return true if the attribute should be skipped and not be handled */
    public boolean shouldSkip(GrammarAttribute attr, Object elemId);
     
}
