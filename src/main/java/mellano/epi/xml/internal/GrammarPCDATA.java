/*
 * Handles grammar leaf elements that hold plain text, under the tag "PCDATA". Validation accepts
 * null or a String. Marshalling writes either a String or the "PCDATA" entry of an XmlData's
 * element map, filtering the text through XmlLayout and then the grammar's encoding before
 * printing it. hasContent decides whether there is anything to write.
 */
package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.ValidationError;
import mellano.epi.xml.XmlData;
import mellano.epi.xml.internal.datatypes.XmlString;

import java.util.Map;

/**
* Grammar element handler for handling elements (PCDATA) containing text
 */

public class GrammarPCDATA extends GrammarElement
{
  /**
   * The tag name
   */
  public static final String tagNameCN = "PCDATA";

  /**
   * Create a PCDATA element
   */
  public GrammarPCDATA()
  {
    // Binds the tag name, the Java type String and an XmlString datatype in the superclass.
    super( tagNameCN, String.class, new XmlString() );
  }

  /**
   * The object validates if it contains a String object
   */

  public ValidationError validate( Object obj, Grammar grammar )
    throws IllegalValueException
  {
    if ( grammar == null )
      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "grammar" ) );
    // A null object counts as valid here, while marshal rejects null with an exception and
    // hasContent returns false.
    if ( obj == null )
      return null;
    if ( obj.getClass() == String.class )
      return null;
    // Any other type, including other text holders such as StringBuffer, yields an error naming
    // this element's tag.
    return new ValidationError( Msg.def.get( Msg.errElemCN ), obj, getTagName() );
  }

  /**
   * Marshal out as a string
   */

  public void marshal( OutputSource out, Object obj, Grammar grammar, int tabs, boolean isRoot)
    throws IllegalValueException
  {
    if ( out == null )
      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "out" ) );
    if ( obj == null )
      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "obj" ) );
    if ( grammar == null )
      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "grammar" ) );

    // Objects that are neither String nor XmlData are silently skipped: nothing is printed and no
    // error is raised.
    if (obj instanceof String)
    {
      String str = (String) obj;
      str = XmlLayout.filter(str);
      str = grammar.getEncoding().encode(str);
      out.print(str);
    }
    else if (obj instanceof XmlData)
    {
      XmlData data = (XmlData) obj;
      Map emap = data.getElements();
      // A missing or null "PCDATA" entry prints nothing.
      Object elem = emap.get(getTagName());
      if (elem != null)
      {
        String str = getDataType().toString(elem);
        str = XmlLayout.filter(str);
        str = grammar.getEncoding().encode(str);
        out.print(str);
      }
    }
  }

  /**
   * Returns true if the object contains data
   */

  public boolean hasContent( Object obj, Grammar grammar )
  {
    if ( grammar == null )
      throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "grammar" ) );
    if ( obj == null )
      return false;
    if (obj instanceof String)
      return true;
    if (obj instanceof XmlData)
    {
      XmlData data = (XmlData) obj;
      // For XmlData the answer comes from its hasData, not from the "PCDATA" entry that marshal
      // reads.
      return data.hasData();
    }
    return false;
  }
}
