package mellano.epi.xml.internal;

import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;

import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * An XML encoding used with UTF 8 based character entities
 */
public class UTF8Encoding implements XmlEncoding
{

  /**
   * Extract an xml reference for a multibyte character and add it to an xml
   * string
   */

  private String getXmlRefference(byte enc[]) throws UnsupportedEncodingException
  {
    // A character reference holds the code point, not the UTF-8 bytes: the two bytes of the
    // copyright sign give &#169; and the three bytes of the euro sign give &#8364;.
    return("&#" + new String(enc, getEncoding()).codePointAt(0) + ';');
  }

  /**
   * Encode the string for this encoding.  Converts all multibyte
   * character entities.
   * @param s The string to be encoded
   * @return Properly encoded string
   */

  public String encode( String s )
  throws IllegalValueException
  {
    try
    {
      // The text first goes through a UTF-8 round trip and is then examined one char at a time.
      StringCharacterIterator it = new StringCharacterIterator(new String(s.getBytes(getEncoding()),getEncoding()));
      StringBuffer out = new StringBuffer();
      for(char c=it.first();c!=CharacterIterator.DONE;c=it.next())
      {
        if(Character.isLetterOrDigit(c))
        {
          out.append(c);
        }
        else if(Character.isWhitespace(c))
        {
          // Whitespace is tested before the control test, so tab, newline and carriage return are
          // kept although they are control characters.
          out.append(c);
        }
        else if(Character.getType(c) == Character.CONTROL)
        {
          // Every other control character becomes a single space.
          out.append(' ');
        }
        else if(Character.getType(c) == Character.CONNECTOR_PUNCTUATION||
        Character.getType(c) == Character.DASH_PUNCTUATION||
        Character.getType(c) == Character.START_PUNCTUATION||
        Character.getType(c) == Character.END_PUNCTUATION||
        Character.getType(c) == Character.OTHER_PUNCTUATION||
        Character.getType(c) == Character.MATH_SYMBOL||
        Character.getType(c) == Character.CURRENCY_SYMBOL||
        Character.getType(c) == Character.NON_SPACING_MARK||
        Character.getType(c) == Character.ENCLOSING_MARK)
        {
          byte enc[] = (Character.toString(c)).getBytes(getEncoding());
          // Punctuation and symbols that encode to one byte, such as '&' or '<', are kept as they
          // are; only multibyte ones become numeric references.
          if(enc[0] < 0&&enc.length > 1)
          {
            out.append(getXmlRefference(enc));
          }
          else
          {
            out.append(c);
          }
        }
        else
        {
          byte enc[] = (Character.toString(c)).getBytes(getEncoding());
          // Remaining character types follow the same rule: one byte is kept, more bytes become
          // references.
          if(enc.length > 1)
          {
            out.append(getXmlRefference(enc));
          }
          else
          {
            out.append(c);
          }
        }
      }
      return(out.toString());
    }
    catch( UnsupportedEncodingException ue )
    {
      throw new IllegalValueException( Msg.def.get( Msg.errEncodingCN, getEncoding() ) ,ue);
    }
  }

  /**
   * Get the standard text name of this encoding.
   * @return The encoding string
   */

  public String getEncoding()
  {
    return("UTF-8");
  }

  /**
   * @return The encoding as a string
   */

  public String toString()
  {
    return(getEncoding());
  }

  /**
   * @return True if this encoding is equivalent to the one provided
   */

  public boolean equals(Object o)
  {
    if(o instanceof XmlEncoding)
      return(this==o);
    else if(o instanceof String){
      String enc = (String) o;
      return(getEncoding().equals(enc));
    }
    return(false);
  }

  public int hashCode()
  {
    return(getEncoding().hashCode());
  }
}
