package mellano.epi.xml;

import mellano.epi.util.TypedCollection;
import mellano.epi.util.TypedList;

import java.io.Serializable;

/** This class is used to hold information read from the DOCTYPE declarator in an XML file */
public class DTDDeclaration implements Serializable {
    private static final long serialVersionUID = -352586203647982992L;

    public final static String atch__Items__ElementType = "mellano.epi.xml.DTDItem";

    /** static default list, returned when there are no items */
    private static final TypedList emptyDTDItemListCN = TypedList.getEmptyTypedList(DTDItem.class);
    /**
     * contents stays null until the first item is added. Null and empty both mean no content.
     */
    private String rootName  = null;
    private TypedList contents = null;

    public DTDDeclaration(String name){
        rootName = name;
    }

    public boolean hasContent() {
    	return contents != null && !contents.isEmpty();
    }
    public boolean addItem(String itemName, boolean isElement, String publicId, String systemId, String ndata) {
        // The list is created on first add, so a declaration without items holds no list.
        if (contents == null)
            contents = new TypedList(DTDItem.class);
    	return contents.add(new DTDItem(itemName, isElement, publicId, systemId, ndata));
    }

    public boolean addItems(DTDItem item) {
        if (contents == null)
            contents = new TypedList(DTDItem.class);
        return contents.add(item);
    }

    public TypedCollection getItems() {
        if (contents == null) {
            // When no list exists, the shared empty list is returned, so nothing is allocated per
            // call.
            return emptyDTDItemListCN;
        }
        // This is a read-only view. Changes must go through addItem, setItems or removeItems.
        return contents.unmodifiableList();
    }

    /** Replace the existing items list with this one */
    public void setItems(TypedCollection _col) {
        // A null or empty collection drops the list, so hasContent then returns false.
        if (_col == null || _col.isEmpty()) {
            contents = null;
        } else {
            // A new list sized to the incoming collection takes a copy of its elements, so later
            // changes to _col do not affect this declaration, and _col may be a view of the old list.
            TypedList list = new TypedList(DTDItem.class, _col.size());
            list.addAll(_col);
            contents = list;
        }
    }
    
    public boolean removeItems(DTDItem item) {
        // This returns false when no list exists or the item is absent. DTDItem does not override
        // equals, so only the same instance is matched.
        if (contents != null && contents.remove(item))
            return true;
        else
            return false;
    }

    
    public String toXml() {
    	// For example, root "doc" with one entity "logo", system id "logo.gif" and ndata "gif"
    	// gives <!DOCTYPE doc [\n<!ENTITY logo SYSTEM "logo.gif" NDATA gif>\n]>. With no items it
    	// gives <!DOCTYPE doc [\n]>.
    	StringBuffer buf = new StringBuffer("<!DOCTYPE ");
    	buf.append(rootName).append(" [\n");
        if (contents != null) {
            for (int i = 0, n = contents.size(); i < n; i++){		
                DTDItem item = (DTDItem)contents.get(i);
                if (item.isElement()) {
                    buf.append("<!ENTITY ").append(item.getItemName());	
                    // A null public id gives SYSTEM. Otherwise PUBLIC is written, followed by the
                    // system id when there is one.
                    if (item.getPublicId() == null) {
                        buf.append(" SYSTEM \"").append(item.getSystemId());
                    } else {
                        buf.append(" PUBLIC \"").append(item.getPublicId());
                        if (item.getSystemId() != null) {
                            buf.append("\" \"").append(item.getSystemId());
                        }
                    }
                    buf.append("\"");
                    // NDATA is written only for entities. Notations never write it.
                    if (item.getNData() != null) {
                        buf.append(" NDATA ").append(item.getNData());
                    }
                    buf.append(">\n");
                } else {
                    buf.append("<!NOTATION ").append(item.getItemName());
                    if (item.getPublicId() == null) {
                        buf.append(" SYSTEM \"").append(item.getSystemId());
                    } else {
                        buf.append(" PUBLIC \"").append(item.getPublicId());
                    }
                    buf.append("\">\n");
                }
    	    }
        }
        buf.append("]>");
        return buf.toString();
    }
}
