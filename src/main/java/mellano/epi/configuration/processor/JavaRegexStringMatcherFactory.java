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
      // The literal is quoted, so regex metacharacters in it are matched as plain text.
      return getMatcherForPattern(Pattern.quote(stringLiteral));
    }    
}
