package mellano.epi.xml.internal;

import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.XmlEncoding;

import java.io.UnsupportedEncodingException;

/**
 * An XML encoding used with ISO8859 based character entities
 */
public class ISO8859Encoding implements XmlEncoding
{
  /**
   * Encode the string for this encoding by passing it through the
   * ISO-8859-1 character set.
   * @param s The string to be encoded
   * @return Properly encoded string
   */

  public String encode( String s )
  throws IllegalValueException
  {
    try
    {
      // Round trip through ISO-8859-1: characters outside that set come back as '?', all others
      // unchanged. The catch is reached only if the JVM lacks this charset.
      return (new String(s.getBytes(getEncoding()),getEncoding()));
    }
    catch( UnsupportedEncodingException ue )
    {
      throw new IllegalValueException(Msg.def.get( Msg.errEncodingCN, getEncoding() ),ue);
    }
  }

  /**
   * Get the standard text name of this encoding.
   * @return The encoding string
   */
  public String getEncoding()
  {
    return("ISO-8859-1");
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
    // Another encoding object is equal only when it is this same instance; a String is equal when
    // it is exactly "ISO-8859-1".
    if(o instanceof XmlEncoding)
      return (this == o);
    else if(o instanceof String)
    {
      String enc = (String) o;
      return (getEncoding().equals(enc));
    }
    return(false);
  }

  public int hashCode()
  {
    // Hashes like the name string, matching the String case of equals.
    return(getEncoding().hashCode());
  }
}
