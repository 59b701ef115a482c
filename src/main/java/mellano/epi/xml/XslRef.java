package mellano.epi.xml;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.xml.internal.OutputSource;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This object represent an XML style sheet reference.
 * It is usually included into another xml document. 
 * The main method write prints out the style sheet's name.
 * <br>Example: 
 * <code><?xml-stylesheet href="epi-test.xsl" type="text/xsl"?></code>
 */
public class XslRef{
  /**
   * Null until set. The setters reject null, but after the no-argument constructor write prints
   * href="null" and type="null".
   */
  private String href = null;
  private String type = null;
  /**
   * Defaults to "default". If set to null, the title attribute is left out of the output.
   */
  private String title = "default";
  
  /**
   * Creates the style sheet reference object.
   */
  public XslRef(){
  }

  /**
   * Creates the style sheet reference object and assign to it a location, a content type and a title.
   * @param ref - URL of the style sheet
   * @param atype - type of the referenced object
   * @param atitle - title of the style sheet
   */
  public XslRef(String ref, String atype, String atitle){
    // The reference and type must be non-null; the title may be null.
    setHref( ref);
    setType( atype);
	setTitle( atitle);
  }
  
  /**
   * Sets Optional URL location of the data.
   * @param aRef is URL
   * @see #getHref
   */
  public void setHref(String aRef){
    if ( aRef == null ) throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "aRef"));
    href = aRef;
  }
  
  /**
   * Gets Optional URL location of the data.
   * @return href
   * @see #setHref
   */
  public String getHref(){
    return href;
  }
  
  /**
   * Sets Optional type information. Static style-sheet scripts define in XSL specification. 
   * @param aType same as MIME-Type if specified
   * @see #getType
   */
  public void setType(String aType){
    if ( aType == null ) throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "aType"));
    type = aType;
  }
  
  /**
   * Gets Optional type information.
   * @return type as String
   * @see #setType
   */
  public String getType(){
    return type;
  }

  /**
   * Sets Optional name text of the data.
   * @param aTitle is a name
   * @see #getTitle
   */
  public void setTitle(String aTitle){
    title = aTitle;
  }
  
  /**
   * Gets Optional name text of the data.
   * @return title
   * @see #setTitle
   */
  public String getTitle(){
    return title;
  }
  
  /**
   * Prints out the XML style-sheet reference in the form
   * <code><?xml-stylesheet href="" type=""?></code>.
   * Keywords href and type must be at least.
   * @param out - are reference on the <code>OutputSource</code> object of the data output
   */
  public void write( OutputSource out){
    if ( out == null ) throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "out"));
    // Example: href "a.xsl", type "text/xsl" and a null title print <?xml-stylesheet href="a.xsl"
    // type="text/xsl" ?>, with a space before the closing marker. Values are written as given.
    out.print( "<?xml-stylesheet ");
    out.print("href=\"" + getHref() + "\" ");
    out.print("type=\"" + getType() + "\" ");
    if ( getTitle() != null )
      out.print("title=\"" + getTitle() + "\" ");
    out.println("?>");
  }

  /**
   * Different form for the writer function.
   * Prints out this reference according to the same rule.
   * @param out - reference on the <code>PrintStream</code> object of the data output
   * @see #write( OutputSource out)
   */
  public void write( PrintStream out){
    if ( out == null ) throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "out"));
    write( new OutputSource( out));
  }

  /**
   * Different form for the writer function.
   * Prints out this reference according to the same rule.
   * @param out - reference on the <code>PrintWriter</code> object of the data output
   * @see #write( OutputSource out)
   */
  public void write( PrintWriter out){
    if ( out == null ) throw new EpiIllegalArgumentException( Msg.def.get( Msg.expNullArgCN, "out"));
    write( new OutputSource( out));
  }
}
