package mellano.epi.log;

import mellano.epi.session.EpiSessionContext;
import mellano.epi.util.ExceptionUtil;
import mellano.epi.util.TimeManagerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.HashMap;

/**
 *  This class defines a basic formatter object,
 *  which can be used to format a log level, a message
 *  and a throwable object.
 *
 * 
 */
public class BasicFormatter
  implements Formatter, DateFormatter {
  /**
   * Once switched on by setIncludeThreadName, it is never switched off.
   */
  private boolean m_IncludeThreadName;

  /**
   * Instantiates a new basic formatter.
   */
  public BasicFormatter() {
  }

  /**
   * Makes the formatter include the current thread name in each message.
   */
  public void setIncludeThreadName() {
    m_IncludeThreadName = true;
  }

  /**
   *
   *  This method returns the stackTrace for a given throwable object.
   *
   * @param  t - <code>Throwable</code>
   *
   * @return  stackTrace for the given throwable object
   *
   */
  static public String getStackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    pw.print("\n");
    pw.print(Msg.def.get(Msg.strStackTraceCN));
    t.printStackTrace(pw);
    String s = sw.toString();
    return (s);
  }

  /**
   *
   * The formats a throwable object into the provided string buffer.
   *
   * @param formatter <code>Formatter</code>
   * @param thisBuf format string buffer.
   * @param filter <code>LogLevel</code> log level.
   * @param t <code>Throwable</code> the throubalbe to be formattd.
   * @param printStackTrace <code>boolean</code>
   */
  static public void formatThrowable(Formatter formatter,
      StringBuffer thisBuf, LogLevel filter,
      String msg, Throwable t, boolean printStackTrace) {

    formatter.format(thisBuf, filter, msg);

    if (t != null) {

      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);

      // Don't convert this to Msg.def.get(), we don't translate exception trace
      t.printStackTrace(pw);
      pw.flush();
      thisBuf.append('\n');
      thisBuf.append(sw.getBuffer());
    } else if (printStackTrace) {
      // No throwable was given but a trace was requested, so the current call stack is captured
      // instead.
      thisBuf.append(getStackTrace(new Throwable()));
    }
  }

  /**
   * Holds one DateFormat per thread, because a DateFormat must not be shared across threads.
   */
  private static ThreadLocal tls = new ThreadLocal();

  /**
   * Static, so setItemSep changes the separator for every BasicFormatter at once.
   */
  private static String itemSep = " |";

  private static final String sessionLabel = "SID: ";

  /**
   * Does nothing; this formatter needs no configuration.
   * 
   * @param initialConfigData
   *                map containing initial config.
   */
  public void init(HashMap initialConfigData) {

  }

  /**
   * Sets the item sep.
   * 
   * @param sep the new item sep
   */
  public static void setItemSep(String sep) {
    itemSep = sep;
  }

  /**
   *
   * This method is used to format the given log level,
   * and message into a buffer of strings.
   *
   * @param thisBuf
   *                string buffer where the formatted output will be
   *                placed
   * @param filter
   *                log level
   * @param msg
   *                log message
   *
   * @throws LogException if thisBuf is null
   */
  public void format(StringBuffer thisBuf, LogLevel filter,
                     String msg) {

    // A null buffer throws. A null level instead fails inside the try below and produces the
    // fallback message.
    if (thisBuf == null) {
      throw new LogException(Msg.def.get(Msg.expNullArgCN, "thisBuf"));
    }

    try {

      // A level value not listed here appends no letter, and the line then starts with the
      // separator.
      switch (filter.value) {
        case LogLevel.verboseEnumValCN:
          thisBuf.append('V');
          break;

        case LogLevel.debugEnumValCN:
          thisBuf.append('D');
          break;
        case LogLevel.performanceEnumValCN:
          thisBuf.append('P');
          break;

        case LogLevel.infoEnumValCN:
          thisBuf.append('I');
          break;

        case LogLevel.warningEnumValCN:
          thisBuf.append('W');
          break;

        case LogLevel.errorEnumValCN:
          thisBuf.append('E');
          break;

        case LogLevel.fatalEnumValCN:
          thisBuf.append('F');
          break;
      }

      thisBuf.append(itemSep);

      /* Append thread name if required. */
      if (m_IncludeThreadName) {
    	  thisBuf.append('<');
    	  thisBuf.append(String.valueOf(Thread.currentThread().getName()));
    	  thisBuf.append('>');
    	  thisBuf.append(itemSep);
      }

      formatTime(thisBuf);
      thisBuf.append(itemSep);

      // The session id appears only when a session is set for the current thread.
      if (EpiSessionContext.isSessionSet()) {
          EpiSessionContext session = EpiSessionContext.getCurrentSession();
          thisBuf.append(sessionLabel);
          thisBuf.append(session.getSessionId().getId());
          thisBuf.append(itemSep);
      }

      thisBuf.append(msg);

    } catch (Exception t) {
      String formatErrorMsg = ExceptionUtil.getStackTrace(t);
      String failsafeMsg = Msg.def.get(Msg.errFormatFailedCN, msg, formatErrorMsg);
      thisBuf.append(failsafeMsg);
    }

  }

  /**
   *
   * This method appends the current date and time to the buffer.
   *
   * @param  thisBuf
   *                   <code>StringBuffer</code>
   *
   */
  static void formatTime(StringBuffer thisBuf) {

    DateFormat dateFormatter = (DateFormat)tls.get();

    if (dateFormatter == null) {
      // Short date with long time. The time comes from TimeManagerFactory, not directly from the
      // system clock.
      dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,
          DateFormat.LONG);
      tls.set(dateFormatter);
    }

    thisBuf.append(dateFormatter.format(TimeManagerFactory.get().
                                        getCurrentDate()));
  }

  public void formatDate(StringBuffer thisBuf) {
    formatTime(thisBuf);
  }
}
