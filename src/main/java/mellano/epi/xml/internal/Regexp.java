/*
 * Compiles a regular expression and tests strings against it. match uses find, so a match anywhere
 * in the string counts. It returns false while no pattern has been set.
 */
package mellano.epi.xml.internal;

import mellano.epi.xml.IllegalValueException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Determine if a string matches a regular expression
 */

public class Regexp
{

  private Pattern expression = null;
  private String pattern = null;

  public Regexp(String re)
    throws IllegalValueException
  {
    setPattern(re);
  }

  public Regexp()
  {
  }

  public String getPattern()
  {
    return(pattern);
  }

  public void setPattern(String re)
    throws IllegalValueException
  {
    pattern = re;
    try
    {
      expression = Pattern.compile(pattern);
    }
    catch(Exception e)
    {
      // The rejected text stays in pattern, and the earlier compiled expression remains in use.
      throw new IllegalValueException( Msg.def.get( Msg.expBadReCN, re ),e );
    }
  }

  public boolean match(String str)
  {
    if(expression != null)
    {
      Matcher m = expression.matcher(str);
      return(m.find());
    }
    else
      return(false);
  }

}
