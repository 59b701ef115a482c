package mellano.epi.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

/**
 * Constructor returns an object of this class that contains generated stack trace
 * information of a call to a method implemented in the parameter class.
 * Please note the expession "call to a method implemented in the parameter class".
 * This implies the following:
 *   a. the constructor will catch calls directly made to one of the methods of the parameter class
 *   b. the constructor will **not** catch calls from a base class to a method
 *      that is overriden by the parameter class.
 */
class TraceInfo
{
  // returns the class name from whose method called constructor of this class was called
  public String getClassName()
  {if (className == null) className = getClassName(fullInfo); return className;}				

  // returns the file name from whose method called constructor of this class was called
  public String getFileName()
  {
    // For a frame such as "a.B.m(B.java:42)" this yields "B.java". A frame with no ':', such as
    // one from a native method, gives empty.
    if (fullInfo == null) return _empty;
    if (fileName == null)
    {
      int iend = fullInfo.lastIndexOf(':');
      if (iend == -1) fileName = _empty;
      else
      {
        int ibegin = fullInfo.lastIndexOf('(', iend - 1);
        fileName = fullInfo.substring(ibegin + 1, iend);
      }
    }
    return fileName;				
  }

  // returns the line number from whose method called constructor of this class was called
  public String getLineNumber()
  {
    if (fullInfo == null) return _empty;
    if (lineNumber == null)
    {
      // The same frame gives "42". Each part is cached in its field, so it is parsed only once.
      int iend = fullInfo.lastIndexOf(')');
      int ibegin = fullInfo.lastIndexOf(':', iend - 1);
      if (ibegin == -1) lineNumber = _empty;
      else lineNumber = fullInfo.substring(ibegin + 1, iend);
    }
    return lineNumber;				
  }

  // returns the method name from whose method called constructor of this class was called
  public String getMethodName()
  {
    if (fullInfo == null) return _empty;
    if (methodName == null)
    {
      // The same frame gives "m", the text between the last '.' before '(' and the '(' itself.
      int iend = fullInfo.lastIndexOf('(');
      int ibegin = fullInfo.lastIndexOf('.', iend);
      if (ibegin == -1) methodName = _empty;
      else methodName = fullInfo.substring(ibegin + 1, iend);
    }
    return methodName;				
  }

  // generates stack trace and parses results to get locate the calling method
  public TraceInfo(Class traceClass)
  {
    //create exception and parse the stack trace
    Exception t = new Exception();
    String s;
    // The writer pair is static and shared, so printing, reading and resetting must all happen
    // under one lock.
    synchronized (sw)
    {
      t.printStackTrace(pw);
      s = sw.toString();
      sw.getBuffer().setLength(0);
    }

    //find last occurence of trace class name
    int ibegin = s.lastIndexOf(traceClass.getName());
    // When no frame mentions traceClass, fullInfo stays null and every getter returns empty.
    if (ibegin == -1) return;
    //now search for next string LINE_SEP
    ibegin = s.indexOf(LINE_SEP, ibegin);
    if (ibegin == -1) return;
    // Parsing starts at the frame after the last one that names traceClass.
    ibegin += LINE_SEP_LEN;

    // make tokenizer only for remaining string
    StringTokenizer strTok = new StringTokenizer(s.substring(ibegin), LINE_SEP);
    while (strTok.hasMoreTokens())
    {
      //here string should be immadiately next to the previous one
      String str = strTok.nextToken();
      // Each line has the form "at frame"; the text after the last "at " is the frame.
      ibegin = str.lastIndexOf("at ");
      if (ibegin == -1) return;
      String tempStr = str.substring(ibegin + 3);
      //now need to check class name
      String strClass = getClassName(tempStr);
      Class cls = null;
      boolean bFound = true;
      // A class that cannot be loaded cannot be checked for ancestry, so its frame is taken as the
      // caller.
      try { cls = Class.forName(strClass); bFound = false; }
      catch (ClassNotFoundException e) { fullInfo = tempStr; break; }
      // Frames from traceClass or any subclass are skipped; the first frame from an unrelated
      // class is the caller.
      while (cls != null)
      {
        if (cls.equals(traceClass)) { bFound = true; break; }
        cls = cls.getSuperclass();
      }
      if (!bFound) { fullInfo = tempStr; break; }
    }
  }

  private String lineNumber, fileName, className, methodName, fullInfo;

  // shared writer pair, guarded by synchronizing on sw
  private static StringWriter sw = new StringWriter();
  private static PrintWriter pw = new PrintWriter(sw);

  /**
   * This matches the line separator that printStackTrace writes through PrintWriter.
   */
  private static final String LINE_SEP = System.getProperty("line.separator");
  private static final int LINE_SEP_LEN = LINE_SEP.length();
  
  public static final String _empty = "";

  // return - class name
  private String getClassName(String str)
  {
    // For "a.B.m(B.java:42)" this returns "a.B", everything before the '.' that precedes '('.
    if (str == null) return _empty;
    int iend = str.lastIndexOf('(');
    if (iend == -1) return _empty;
    iend = str.lastIndexOf('.', iend);
    int ibegin = 0;
    if (iend == -1) return _empty;
    return str.substring(ibegin, iend);
  }
}
