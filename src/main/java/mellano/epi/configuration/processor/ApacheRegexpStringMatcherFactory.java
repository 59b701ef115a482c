package mellano.epi.configuration.processor;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.RE;

public class ApacheRegexpStringMatcherFactory
extends StringMatcherFactory
{
    public StringMatcher getMatcherForPattern(String pattern)
    {
      try
      {
        RE re = new RE(pattern, 1);
        return new ApacheRegexpStringMatcher(re);
      }
      catch (Exception e)
      {
        //bad pattern
        String m = Msg.def.get(3, pattern);
        throw new EpiIllegalArgumentException(m, e);
      }
    }

    public StringMatcher getMatcherForLiteral(String stringLiteral)
    {
      // Anchored at both ends so only the whole string matches. The literal goes into the pattern
      // unescaped, so it is read as pattern syntax.
      return getMatcherForPattern("^"+stringLiteral+"$");
    }
}
