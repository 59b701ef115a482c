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
        String m = Msg.def.get(Msg.expBadApacheRegexpExprCN, pattern);
        throw new EpiIllegalArgumentException(m, e);
      }
    }

    public StringMatcher getMatcherForLiteral(String stringLiteral)
    {
      // Anchored at both ends so only the whole string matches. The literal's metacharacters are
      // escaped, so it is matched as plain text.
      return getMatcherForPattern("^"+escapeLiteral(stringLiteral)+"$");
    }

    private static String escapeLiteral(String s)
    {
      StringBuffer sb = new StringBuffer(s.length() * 2);
      for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        if ("\\^$.[]|()*+?{}".indexOf(c) >= 0)
        {
          sb.append('\\');
        }
        sb.append(c);
      }
      return sb.toString();
    }
}
