/*
 * Adapts a prepared RE to the StringMatcher interface; matches hands each text to RE.match.
 */
package mellano.epi.configuration.processor;

import mellano.epi.util.RE;

public class ApacheRegexpStringMatcher
implements StringMatcher
{
  private RE m_ApacheRegexp;

  public ApacheRegexpStringMatcher(final RE apacheRegexp)
  {
    m_ApacheRegexp = apacheRegexp;
  }

  public boolean matches(String textToSearch)
  {
    return m_ApacheRegexp.match(textToSearch);
  }
}
