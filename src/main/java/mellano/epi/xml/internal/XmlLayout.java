/*
 * Writes indented XML markup piece by piece, with one overload family per sink: PrintStream,
 * PrintWriter or OutputSource. The families do the same work, except where the OutputSource
 * versions pick a quote style or write comments. A caller opens an element with start, which emits
 * a newline, indentation and "<label". The tag stays open when attributes follow, so addAttribute
 * or filterEncodeAndAddAttribute can append name="value" pairs. end(out, done) or
 * endAndPrintComments then finishes the open tag, and end with a label writes the closing tag.
 * Text escaping runs through setToSpecialCharacters, which returns a value wrapped entirely as
 * CDATA unchanged; the class holds only constants and shares no mutable state.
 */
package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TypedList;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Iterator;

public class XmlLayout {
  private static final char ltCN = '<';
  private static final char gtCN = '>';
  /**
   * The two-character markers are char arrays, and print(char[]) on PrintStream and PrintWriter
   * writes their characters, not the array reference.
   */
  private static final char[] ltSlashCN = {ltCN, '/'};
  private static final char[] slashGtCN = {'/', gtCN};
  private static final char spaceCN = ' ';
  private static final char[] equalsQuoteCN = {'=', '"'};
  private static final char quoteCN = '"';
  private static final char newlineCN = '\n';
  private static final char[] equalsSingleQuoteCN = {'=', '\''};
  private static final char singleQuoteCN = '\'';
  private static final char amperCN = '&';

  /**
   * These entity strings serve two roles: they replace the raw character, and the first four are
   * the prefixes checked after an '&' so an existing entity is not escaped twice.
   */
  private static final String amperCharCN = "&amp;";
  private static final String lessCharCN = "&lt;";
  private static final String greatCharCN = "&gt;";
  private static final String quotCharCN = "&quot;";
  private static final String aposCharCN = "&apos;";

  /**
   * isCDATA treats a value as CDATA only when it both begins with this marker and ends with
   * CDATA_EndTagCN.
   */
  public static final String CDATA_BeginTagCN = "<![CDATA[";

  public static final String CDATA_EndTagCN = "]]>";

  /**
   * Indentation is one space per unit despite the callers' "tabs" parameter name; zero or a
   * negative amount prints nothing.
   */
  protected static void indent (PrintStream out, int amt) {
    for (int j = 0; j < amt; j++)
      out.print(spaceCN);
  }

  protected static void indent (PrintWriter out, int amt) {
    for (int j = 0; j < amt; j++)
      out.print(spaceCN);
  }

  public static void indent (OutputSource out, int amt) {
    for (int j = 0; j < amt; j++)
      out.print(spaceCN);
  }

  /**
   * The leading println puts every element on its own line, so the very first element of an output
   * is preceded by a newline too. Example: start(out, 2, "item", false) writes "\n  <item>". With
   * attrs true the '>' is left off, and the caller must add attributes and then finish the tag
   * with end(out, done).
   */
  public static void start (PrintStream out, int tabs, String label, boolean attrs) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    out.println();
    indent(out, tabs);
    out.print(ltCN);
    out.print(label);
    if (!attrs) {
      out.print(gtCN);
    }
  }

  public static void start (PrintWriter out, int tabs, String label, boolean attrs) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    out.println();
    indent(out, tabs);
    out.print(ltCN);
    out.print(label);
    if (!attrs) {
      out.print(gtCN);
    }
  }

  public static void start (OutputSource out, int tabs, String label, boolean attrs) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    out.println();
    indent(out, tabs);
    out.print(ltCN);
    out.print(label);
    if (!attrs) {
      out.print(gtCN);
    }
  }

  /**
   * Shorthand for an element without attributes, whose tag is closed at once.
   */
  public static void start (PrintStream out, int tabs, String label) {
    start(out, tabs, label, false);
  }

  public static void start (PrintWriter out, int tabs, String label) {
    start(out, tabs, label, false);
  }

  public static void start (OutputSource out, int tabs, String label) {
    start(out, tabs, label, false);
  }

  /**
   * With shift true, the closing tag goes on a fresh line indented by tabs, which suits elements
   * holding child elements. With shift false, tabs is ignored and the tag follows the content
   * directly, giving "<name>text</name>".
   */
  public static void end (PrintStream out, int tabs, String label, boolean shift) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    if (shift) {
      out.println();
      indent(out, tabs);
    }
    out.print(ltSlashCN);
    out.print(label);
    out.print(gtCN);
  }

  public static void end (PrintWriter out, int tabs, String label, boolean shift) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    if (shift) {
      out.println();
      indent(out, tabs);
    }
    out.print(ltSlashCN);
    out.print(label);
    out.print(gtCN);
  }

  public static void end (OutputSource out, int tabs, String label, boolean shift) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    if (shift) {
      out.println();
      indent(out, tabs);
    }
    out.print(ltSlashCN);
    out.print(label);
    out.print(gtCN);
  }

  /**
   * Defaults to shift true, so the closing tag starts a new indented line.
   */
  public static void end (PrintStream out, int tabs, String label) {
    end(out, tabs, label, true);
  }

  public static void end (PrintWriter out, int tabs, String label) {
    end(out, tabs, label, true);
  }

  public static void end (OutputSource out, int tabs, String label) {
    end(out, tabs, label, true);
  }

  /**
   * Finishes a tag left open by start(..., true). done true makes it an empty element "/>"; false
   * writes ">", so content may follow and a matching end with the label is still needed.
   */
  public static void end (PrintStream out, boolean done) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (done) {
      out.print(slashGtCN);
    } else {
      out.print(gtCN);
    }
  }

  public static void end (PrintWriter out, boolean done) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (done) {
      out.print(slashGtCN);
    } else {
      out.print(gtCN);
    }
  }

  public static void end (OutputSource out, boolean done) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (done) {
      out.print(slashGtCN);
    } else {
      out.print(gtCN);
    }
  }

  /**
   * The tag self-closes only when done, there are no comments and the tag name is not blank.
   * Otherwise it writes ">" and then each comment on its own indented line. Example: done true,
   * tabs 2, tag "note", comments ["x"] gives ">\n  <!--x-->\n  </note>". With done false the
   * element is left open after the comments for the caller to close.
   */
  public static void endAndPrintComments (OutputSource out, boolean done, int tabs, String elementTagName, TypedList comments) {

    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (done  &&  (comments == null  ||  comments.isEmpty())  &&  !isEmpty (elementTagName) ){
      out.print(slashGtCN);

    } else {
      out.print(gtCN);
    } 

    writeComments (out, tabs, comments );  
    

    // Runs only in the case where the self-closing form was refused because of comments, so the
    // element opened by ">" is closed here.
    if (done  &&  comments != null  &&  !comments.isEmpty()  &&  !isEmpty (elementTagName)) {

      //we now need to write the end tag for the element
      out.print ('\n'); 
      indent(out, tabs);
      out.print(ltSlashCN);
      out.print(elementTagName);
      out.print(gtCN); 

    } 

  }

  /**
   * Null or whitespace-only counts as empty, since trim strips leading and trailing characters up
   * to and including space.
   */
  private static boolean isEmpty (String s) {
    if ( (s == null) || (s.trim().compareTo("") == 0) ) {
      return true;

    } else {
      return false;

    }
  }



  /**
   * Each element of the list is cast to String, so a non-String entry throws ClassCastException. A
   * null entry writes an empty "<!---->". The comment text is written as given, without passing
   * through filter.
   */
  private static void writeComments (OutputSource out, int tabs, TypedList comments) {

    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (comments != null  &&  !comments.isEmpty()){

      Iterator i = comments.iterator();
      while (i.hasNext()) {

        String comment = (String)(i.next());

        out.print ('\n');
        indent(out, tabs);

        out.print ("<!--");
        if (comment != null) {
          out.print (comment);
        } 
        out.print ("-->");
      }
    }
  }


  /**
   * Ends the current line without writing any markup.
   */
  public static void newLine (OutputSource out) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    out.println();
  }

  public static void newLine (PrintStream out) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    out.println();
  }

  public static void newLine (PrintWriter out) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    out.println();
  }

  /**
   * Writes the value as given inside double quotes, with no escaping, so the caller must filter it
   * beforehand. The call belongs between start(..., true) and end(out, done).
   */
  public static void addAttribute (PrintStream out, String label, String value) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    if (value == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "value"));
    }
    out.print(spaceCN);
    out.print(label);
    out.print(equalsQuoteCN);
    out.print(value);
    out.print(quoteCN);
  }

  public static void addAttribute (PrintWriter out, String label, String value) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    if (value == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "value"));
    }
    out.print(spaceCN);
    out.print(label);
    out.print(equalsQuoteCN);
    out.print(value);
    out.print(quoteCN);
  }

  public static void addAttribute (OutputSource out, String label, String value) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    if (value == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "value"));
    }
    // The quote style is chosen by content. A value without '"' is written raw in double quotes. A
    // value containing '"' goes in single quotes after quoteAttributeFilter, which also turns '"'
    // into &quot; and '\'' into &apos;. Example: a"b becomes label='a&quot;b'.
    if (value.indexOf("\"") == -1) {
      out.print(spaceCN);
      out.print(label);
      out.print(equalsQuoteCN);
      out.print(value);
      out.print(quoteCN);
    } else {
      out.print(spaceCN);
      out.print(label);
      out.print(equalsSingleQuoteCN);
      out.print(quoteAttributeFilter(value));
      out.print(singleQuoteCN);
    }
  }

  public static void filterEncodeAndAddAttribute (OutputSource out, String label, String value, XmlEncoding encoding) throws IllegalValueException {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    if (value == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "value"));
    }
    // Without a double quote, attributeFilter escapes & < > but keeps apostrophes, which are
    // harmless inside double quotes. Example: a<b & c becomes "a&lt;b &amp; c".
    if (value.indexOf("\"") == -1) {
      String filteredValue = attributeFilter(value);
      String encodedValue = filteredValue;
      // Encoding is applied after filtering, so the entity text produced by the filter is also
      // passed through encode. Any IllegalValueException from encode propagates to the caller. A
      // null encoding leaves the filtered value as is.
      if (encoding != null) encodedValue = encoding.encode(filteredValue);
      out.print(spaceCN);
      out.print(label);
      out.print(equalsQuoteCN);
      out.print(encodedValue);
      out.print(quoteCN);
    } else {
      String filteredValue = quoteAttributeFilter(value);
      String encodedValue = filteredValue;
      if (encoding != null) encodedValue = encoding.encode(filteredValue);
      out.print(spaceCN);
      out.print(label);
      out.print(equalsSingleQuoteCN);
      out.print(encodedValue);
      out.print(singleQuoteCN);
    }

  }

  /**
   * There is no null check on value because an int cannot be null; it is printed in decimal inside
   * double quotes.
   */
  public static void addAttribute (PrintStream out, String label, int value) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    out.print(spaceCN);
    out.print(label);
    out.print(equalsQuoteCN);
    out.print(value);
    out.print(quoteCN);
  }

  public static void addAttribute (PrintWriter out, String label, int value) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    out.print(spaceCN);
    out.print(label);
    out.print(equalsQuoteCN);
    out.print(value);
    out.print(quoteCN);
  }

  public static void addAttribute (OutputSource out, String label, int value) {
    if (out == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "out"));
    }
    if (label == null) {
      throw new EpiIllegalArgumentException(Msg.def.get(Msg.expNullArgCN, "label"));
    }
    out.print(spaceCN);
    out.print(label);
    out.print(equalsQuoteCN);
    out.print(value);
    out.print(quoteCN);
  }

  // Escapes markup characters; an '&' that already starts &lt; &gt; &quot; or &apos; is kept as is.
  private static String setToSpecialCharacters (String in, boolean checkForQuotes) {
    // Only a value that is CDATA from start to end is passed through; a value merely containing a
    // CDATA section is escaped like any other. in must not be null: isCDATA returns false for
    // null, and the iterator constructor then fails.
    if (isCDATA(in)) { return in; }

    char c;

    StringBuffer out = new StringBuffer();
    StringCharacterIterator it = new StringCharacterIterator(in);
    // first() and next() return CharacterIterator.DONE past the last character, which ends the
    // loop. An empty string yields DONE at once and returns "".
    for (c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
      if (c == amperCN) {
        // getIndex is the position of the current '&'. indexOf(entity, indxC) == indxC means that
        // entity begins exactly here. Example: in "a &lt; b" the '&' at index 2 matches "&lt;", so
        // it is kept and the remaining characters are copied one by one, leaving the text
        // unchanged.
        int indxC = it.getIndex();
        if (in.indexOf(lessCharCN, indxC) == indxC)
          out.append(c);
        else if (in.indexOf(greatCharCN, indxC) == indxC)
          out.append(c);
        else if (in.indexOf(quotCharCN, indxC) == indxC)
          out.append(c);
        else if (in.indexOf(aposCharCN, indxC) == indxC)
          out.append(c);
        else
          out.append(amperCharCN);

      } else if (c == ltCN) {
        out.append(lessCharCN);

      } else if (c == gtCN) {
        out.append(greatCharCN);

      } else if (checkForQuotes && c == quoteCN) {
        out.append(quotCharCN);

      } else if (checkForQuotes && c == singleQuoteCN) {
        out.append(aposCharCN);

      } else {
        out.append(c);

      }
    }
    return out.toString();
  }

  /**
   * Escapes both quote kinds, as quoteAttributeFilter does; the two give identical results.
   */
  public static String filter (String in) {
    return setToSpecialCharacters(in, true);
  }

  /**
   * Leaves quotes alone; it is meant for values with no '"' that are placed in double quotes.
   */
  public static String attributeFilter (String in) {
    return setToSpecialCharacters(in, false);
  }

  public static String quoteAttributeFilter (String in) {
    return setToSpecialCharacters(in, true);
  }

  /**
   * Example: "<![CDATA[a<b]]>" is true, while "<![CDATA[a<b" is false because the end marker is
   * missing; null returns false.
   */
  public static boolean isCDATA (String in) {
    boolean retval = false;
    if (in != null && in.startsWith(XmlLayout.CDATA_BeginTagCN) && in.endsWith(XmlLayout.CDATA_EndTagCN)) {
      retval = true;
    }
    return retval;
  }

}
