/*
 * StringMatcher backed by a compiled java.util.regex Pattern, using whatever flags the pattern was
 * compiled with.
 */
package mellano.epi.configuration.processor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaRegexStringMatcher implements StringMatcher 
{
    private Pattern m_Pattern;

    
   public JavaRegexStringMatcher(Pattern pattern)
   {
     m_Pattern = pattern;
   }
    
  //
  // Public methods
  //

    public boolean matches(String textToSearch)
    {
      Matcher m = m_Pattern.matcher(textToSearch);
      // matches requires the whole text to match the pattern; a matching substring alone is not
      // enough.
      return m.matches();
    }
}
