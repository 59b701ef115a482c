package mellano.epi.util;

import mellano.epi.error.EpiIllegalArgumentException;

/**
 * This utility class provides some useful features required by many
 * applications.
 * For instance - StringUtil provides substitution of tokens in a string, 
 *                replacement of a substring within a string with a given string
 */
public class StringUtil
{
  /**
   * Only static helpers; no instances are created.
   */
  private StringUtil() {}

  //{replaceAllLiterally        /////////////////////////////////////////////////
  /**
   * Replace all occurrences of the given substring with the given replacement
   * string in the given original string.
   * Unlike String.replaceAll(String, String), there is no complication with
   * '\' and '$' - all input treated 100% literally.
   * <p>
   * If the given <code>toBeReplaced</code> string is empty, then
   * the <code>origString</code> is returned unchanged.
   *
   * @param    origString    Must be non-null
   * @param    toBeReplaced  Must be non-null
   * @param    replacement   Must be non-null
   *
   * @return                 origString, with all occurrences of toBeReplaced
   *                          replaced with replacement
   */
  public static String replaceAllLiterally( String origString
                                          , String toBeReplaced
                                          , String replacement
                                          )
  {
    return replaceLiterallyIntern(origString, toBeReplaced, replacement, false);
  }
  //}replaceAllLiterally        /////////////////////////////////////////////////

  //{replaceFirstLiterally      /////////////////////////////////////////////////
  /**
   * Replace the first occurrence of the given substring with the given
   * replacement string in the given original string.
   * Unlike String.replaceAll(String, String), there is no complication with
   * '\' and '$' - all input treated 100% literally.
   * <p>
   * If the given <code>toBeReplaced</code> string is empty, then
   * the <code>origString</code> is returned unchanged.
   *
   * @param    origString    Must be non-null
   * @param    toBeReplaced  Must be non-null
   * @param    replacement   Must be non-null
   *
   * @return                 origString, with the first occurrence of toBeReplaced
   *                          replaced with replacement
   */
  public static String replaceFirstLiterally( String origString
                                            , String toBeReplaced
                                            , String replacement
                                            )
  {
    return replaceLiterallyIntern(origString, toBeReplaced, replacement, true);
  }
  //}replaceFirstLiterally      /////////////////////////////////////////////////

  //{replaceLiterallyIntern     /////////////////////////////////////////////////
  /**
   * Implementation for replaceAllLiterally/replaceFirstLiterally.
   */
  private static String replaceLiterallyIntern( String  origString
                                              , String  toBeReplaced
                                              , String  replacement
                                              , boolean replaceFirst
                                              )
  {
    // All three arguments are checked; if several are null, the last one checked is the one named
    // in the message.
    String badArg = null;
    if ( origString  == null )  badArg = "origString";
    if ( toBeReplaced == null ) badArg = "toBeReplaced";
    if ( replacement == null )  badArg = "replacement";
    
    if ( badArg != null )
    {
      String m = Msg.def.get( Msg.expNullNamedArgumentCN, badArg );
      throw new EpiIllegalArgumentException(m);
    }

    // Without this early return the loop below would never end, because an empty string matches at
    // every index.
    if ( "".equals(toBeReplaced) )
    {
      return origString;
    }
    // With no match the same instance is returned and no copy is made.
    int ptr = origString.indexOf(toBeReplaced);
    if ( ptr == -1 )
    {
      return origString;
    }
    StringBuffer buf            = new StringBuffer(origString);
    int          toBeReplacedLen = toBeReplaced.length();
    int          replacementLen  = replacement.length();
    if ( replaceFirst )
    {
      buf.replace(ptr, ptr + toBeReplacedLen, replacement);
    }
    else 
    {
      // Continue searching after the inserted replacement text
      while ( ptr != -1 )
      {
        buf.replace(ptr, ptr + toBeReplacedLen, replacement);
        // Searching from the end of the inserted text keeps a replacement that contains the
        // pattern from being matched again. E.g. "aa" with "a" replaced by "ab" gives "abab" and
        // stops.
        ptr = buf.indexOf(toBeReplaced, ptr + replacementLen);
      }
    }
    return buf.toString();
  }
  //}replaceLiterallyIntern     /////////////////////////////////////////////////

  //{isEmptyOrNull              /////////////////////////////////////////////////
  public static boolean isEmptyOrNull(String s)
  {
    if (s == null) return true;
    // Whitespace-only strings count as empty, because the value is trimmed first.
    if ("".equals(s.trim())) return true;

    return false;
  }
  //}isEmptyOrNull              /////////////////////////////////////////////////
  
  
  private static final String EMPTY_STRING = "";
  

  //{prefix                     /////////////////////////////////////////////////
  /**
   * The substring of <code>s</code> up to but not including the last occurrence
   * of <code>expr</code> is returned.
   * If <code>expr</code> is not found, <code>s</code> is returned.
   * 
   * @param s     The whole string
   * @param expr  The last occurrence of this expression is found and the
   *              substring up to but not including it is returned.
   */
  public static String prefix( String s, String expr )
  {
    // A null s or expr throws NullPointerException. E.g. prefix("a.b.c", ".") gives "a.b".
    int last = s.lastIndexOf(expr);
    if ( last == -1 ) 
    {
      return s;
    }
    String retval = s.substring(0, last);
    return retval;
  }
  //}prefix                     /////////////////////////////////////////////////
  
  //{safe                       /////////////////////////////////////////////////
  /**
   * Method for guaranteeing a non-null String value.
   */
  public static String safe( String s )
  {
    return (s == null) ? EMPTY_STRING : s;
  }
  //}safe                       /////////////////////////////////////////////////
  

  //{suffix                     /////////////////////////////////////////////////
  /**
   * The substring of <code>s</code> starting one character after the start of
   * the last occurrence of <code>expr</code> to the end of the string.
   * If <code>expr</code> is not found, then whole <code>s</code> is returned.
   * 
   * @param s     The whole string
   * @param expr  The last occurrence of this expression is found and the
   *              substring from that to the end of the string is found.
   */
  public static String suffix( String s, String expr )
  {
    // Skips exactly one character after the match start. E.g. suffix("a.b.c", ".") gives "c", but
    // suffix("a::b", "::") gives ":b". When expr is not found, last is -1 and substring(0) returns
    // all of s.
    int last = s.lastIndexOf(expr);
    String retval = s.substring(last + 1);
    return retval;
  }
  //}suffix                     /////////////////////////////////////////////////
  
  
  //{truncate                   /////////////////////////////////////////////////
  /**
   * Return a string that is a truncated version of the original string.
   * <p>
   * The result will be <code>len</code> characters or less.
   * In other words, if <code>str</code> is longer than
   * <code>len</code> characters, the result will be the first
   * <code>len</code> characters of <code>str</code>.
   * 
   * @param   str   Input string
   * @param   len   Length to truncate to
   * 
   * @result        Result string
   */
  public static String truncate( String  str
                               , int     len
                               )
  {
    // A null str throws NullPointerException and a negative len makes substring throw; len 0 gives
    // an empty string.
    if ( str.length() > len )
    {
      return str.substring(0, len);
    }
    return str;
  }
  //}truncate                   /////////////////////////////////////////////////
  
  
  //{safeSplit                  /////////////////////////////////////////////////
  /**
   * A version of String.split(regexp) but this one is safe for null or empty
   * strings for input and result items.
   * In other words, this method never thrown NullPointerException and may
   * return single item array with <code>substitutedValue</code> or an empty string.<br>
   * Simple cases:
   * <li> <code>str</code> is null or empty -> single item array with single item eq <code>substitutedValue</code> or an empty string will be returned
   * <li> <code>regexp</code> is null or empty -> input string, trimmed (leading and trailing space), is returned for single item
   * <li> input string trimmed null or empty -> single item eq <code>substitutedValue</code> or an empty string will be returned
   * <li> regexp chars did not match any substring -> single item with the original, trimmed input string will be returned
   * Complex cases:
   * <li> If input result item is null - will be replaced with substitution value
   * <li> If input result item is empty - will be replaced with substitution value
   * <li> If input result item is not null/empty - will be trimmed to prevent trailing spaces
   * 
   *
   * @param regexp 		Regular exprission to split the input string
   * @param substitutedValue  a value to be used instead of empty/null items in the result array
   */
  public static String[] safeSplit(String str, String regexp, String substitutedValue) {
	  // Limit 0 follows String.split, which drops trailing empty items before any substitution.
	  // E.g. "a,,b," split on "," with "x" gives "a", "x", "b".
	  return safeSplit(str, regexp, 0, substitutedValue);
  }
  //}safeSplit                  /////////////////////////////////////////////////
  
  
  //{safeSplit limit            /////////////////////////////////////////////////
  /**
   * A version of String.split(regexp, limit) but this one is safe for null or empty
   * strings for input and result items.
   * In other words, this method never thrown NullPointerException and may
   * return single item array with <code>substitutedEmptyValue</code> or an empty string.<br>
   * Simple cases:
   * <li> <code>str</code> is null or empty -> single item array with single item eq <code>substitutedEmptyValue</code> or an empty string will be returned
   * <li> <code>regexp</code> is null or empty -> input string, trimmed (leading and trailing space), is returned for single item
   * <li> input string trimmed null or empty -> single item eq <code>substitutedEmptyValue</code> or an empty string will be returned
   * <li> regexp chars did not match any substring -> single item with the original, trimmed input string will be returned
   * Complex cases:
   * <li> If input result item is null - will be replaced with substitution value
   * <li> If input result item is empty - will be replaced with substitution value
   * <li> If input result item is not null/empty - will be trimmed to prevent trailing spaces
   * 
   *
   * @param regexp 		Regular exprission to split the input string
   * @param limit  		The result threshold, as described above,  see java.util.regex.Pattern.spli(String,int)
   * @param substitutedEmptyValue  a value to be used instead of empty/null items in the result array
   */
  public static String[] safeSplit(String str, String regexp, int limit, String substitutedEmptyValue) {
	  // A null substitute falls back to the empty string, so result items are never null.
	  String defaultValue = substitutedEmptyValue != null ? substitutedEmptyValue : EMPTY_STRING;
	  // 1) check for null
	  if(isEmptyOrNull(str)) {
		  // Whitespace-only input also lands here and gives a one-item array.
		  return new String[] { defaultValue };
	  }
	  // 2) check reg exp
	  if(isEmptyOrNull(regexp)) {
		  // The regexp is also trimmed before the emptiness check, so a regexp of only spaces
		  // skips splitting.
		  String trimmed = str.trim();
		  return new String[]{trimmed} ;
	  }
	  // 3) do split; all cases for null/empty input are covered by now
	  String[] splitStrArray = str.split(regexp, limit);
	  // 3a) result item check (e.g. "len=" creates such an item
	  int len = splitStrArray.length;
	  // Each item is trimmed, or replaced when blank. E.g. " a , ,b" split on "," gives "a", the
	  // default, "b".
	  for (int i=0; i<len; i++) {
		  if(isEmptyOrNull(splitStrArray[i])) {
			  splitStrArray[i] = defaultValue;
		  } 
		  else {
			  splitStrArray[i] = splitStrArray[i].trim();
		  }
	  }
	  // The array from String.split is modified in place and returned.
	  return splitStrArray;
  }
  //}safeSplit limit            /////////////////////////////////////////////////
}
