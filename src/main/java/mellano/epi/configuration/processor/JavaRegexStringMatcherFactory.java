package mellano.epi.configuration.processor;

import java.util.regex.Pattern;

public class JavaRegexStringMatcherFactory 
  extends StringMatcherFactory 
{

    public StringMatcher getMatcherForPattern(String pattern)
    {
      // Every pattern is compiled case-insensitive, so "abc" also matches "ABC".
      Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
      return new JavaRegexStringMatcher(p);
    }    

    public StringMatcher getMatcherForLiteral(String stringLiteral)
    {
      // Literals are compiled as regular expressions, so regex metacharacters in them keep their
      // meaning.
      return getMatcherForPattern(stringLiteral);
    }    
}
