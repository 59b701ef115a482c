/*
 * Sends log output to a CRM Application's trace. One shared CrmPrintHandler, created when the
 * class loads, initializes the Application and writes each line with traceAlways. Building a
 * CrmLogger logs an info message through defaultLogger, which uses a BasicFormatter. childInit
 * turns on thread names in the formatter.
 */
package mellano.epi.log;

import com.clarify.cbo.Application;

import java.util.HashMap;

public class CrmLogger extends PrintStreamLogger {

  static Formatter basicFormatter = new BasicFormatter();

  static Logger defaultLogger = new StandardOutLogger(basicFormatter);

  private static final PrintStreamLogger.PrintHandler defaultPrintHandler = new CrmPrintHandler();

  /**
   * Having this system property set at all, whatever its value, turns thread names off; it is read
   * once, when the class loads.
   */
  private static final boolean s_IncludeThreadNames = System.getProperty("mellano.epi.log.CrmLogger.omitThreadName") == null;

  /**
   * Creates a logger that writes through the CRM application trace.
   */
  public CrmLogger() {
    super(defaultPrintHandler, null);
    String msg = Msg.def.get(Msg.msgMessagesRoutedToCrmLogCN);
    defaultLogger.log(LogLevel.infoCN, msg, null, false);
  }

  protected void childInit(HashMap initialConfigData) {
    Formatter formatter = getFormatter();
    // Only a BasicFormatter can show thread names, so any other formatter is left unchanged.
    if (s_IncludeThreadNames && formatter instanceof BasicFormatter) {
      ((BasicFormatter) formatter).setIncludeThreadName();
    }
  }

  private static class CrmPrintHandler 
                                implements PrintStreamLogger.PrintHandler {

    private final Application m_app = new Application();

    public CrmPrintHandler() {
      m_app.initialize();
    }
    
    /* (non-Javadoc)
     * @see mellano.epi.log.PrintStreamLogger.PrintHandler#println(mellano.epi.log.LogLevel, java.lang.String)
     */
    public void println(LogLevel filter, String msg) {
      // The level passed in is ignored, so every line goes to the trace.
      m_app.traceAlways(msg, false);
    }
    
  }
}
