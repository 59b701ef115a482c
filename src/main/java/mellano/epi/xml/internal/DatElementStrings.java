package mellano.epi.xml.internal;

/**
	This class defines the various tag and attribute names
	*/
public interface DatElementStrings
{

	// tag names
	static final String objectTagCN    = "object";
	/**
	 * DatContentHandler compares against the literal "item" and "object", so changing these
	 * constants does not change parsing.
	 */
	static final String attrTagCN      = "attr";
	static final String itemTagCN      = "item";
	static final String listTagCN    	 = "list";
	static final String referTagCN	 	 = "refer";
	static final String formatterTagCN = "formatter"; // predefined for custom




	// attribute names
	static final String classAtrCN         	= "class";
	static final String nameAtrCN          	= "name";
	static final String idAtrCN            	= "id";
	static final String lengthAtrCN        	= "length";
	static final String typeAtrCN      			= "type";
	static final String mkeyAtrCN      			= "mapKey";   // for map handling
	static final String staticAtrCN 				= "static";	//for refer attribute names map

	//for Generating XMl://
	static final String xmlVerCN = "<?xml version=\"1.0\" ?>\n";
	//First line for generated document
 	static final String docStartTagCN =	"epi:objectList xmlns:epi=\"http://www.vendor.example/epi/objectList\"";
	/**
	 * Must match the element name in docStartTagCN; it is kept without angle brackets.
	 */
	static final String docEndTagCN =	"epi:objectList";
	static final String utf8CN = "UTF-8";

}
