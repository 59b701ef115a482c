/*
 * Periodically gathers the output of a list of statistics reporters and writes it either to a
 * named log or to rolling text files. The constructor picks the destination once: if the
 * LogTopicName setting resolves to a log, each scheduled run sends the showStatistics text to that
 * log at its level; otherwise each run appends to a file in LogDirectory, or in the JVM temporary
 * directory, and moves to a new file when the current one grows past the rollover size. register
 * makes this instance the ServerStatisticsFactory singleton.
 */
package mellano.epi.util;

import mellano.epi.appserver.AppServerInfoFactory;
import mellano.epi.error.SingletonAlreadySetException;
import mellano.epi.log.Formatter;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.log.Logger;
import mellano.epi.management.ManagementException;
import mellano.epi.management.Registerable;
import mellano.epi.management.SerialSchedulableCls;
import mellano.epi.management.StatisticsContext;
import mellano.epi.management.StatisticsLevel;
import mellano.epi.management.StatisticsReporter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Server statistics reporter.  This is used to print statistics
 * at predefined intervals.
 */
public class ServerStatistics extends SerialSchedulableCls
  implements ServerStatisticsMBean, Registerable {

   /**
    * Receives this class's own status and error messages, separate from m_StatsLog, which receives
    * the statistics.
    */
   private static final Log s_Log =
      LogManagerFactory.get().find(ServerStatistics.class);

   /**
    * Column width per tab stop assumed by printField when padding fields.
    */
   private static final int TABWIDTH = 8;

   private static final String LOGDIR_KEY = "LogDirectory";
   private static final String USELOG_KEY = "LogTopicName";
   private static final String ROLLOVER_MEGABYTES_KEY =
      "RolloverSizeInMegaBytes";

   /**
    * Kept sorted by reporter name by setStatisticsReporters; each entry is cast to
    * StatisticsReporter when read.
    */
   private List m_StatisticsReporters = new ArrayList();
   private File m_LogDir;
   /**
    * Compared against file.length()/1000/1000 with integer division, so a file of 5999999 bytes
    * gives 5 and does not roll over; 6000000 bytes does.
    */
   private int m_RolloverMegaBytes = 5;
   private String m_LogFileBaseName;
   /**
    * Only ever incremented, so files go ..._0.txt, ..._1.txt and so on within one instance.
    */
   private int m_RolloverCounter = 0;
   private String m_LogName;
   /**
    * Null selects file output and non-null selects log output in doSerialScheduledTask.
    */
   private Log m_StatsLog = null;

   public ServerStatistics (HashMap settings) throws ManagementException {

      super(settings);

      m_LogName = (String) settings.get(USELOG_KEY);

      if (m_LogName != null) {
         m_LogName = m_LogName.trim();
         // A topic name that is blank after trimming is treated as absent.
         if (m_LogName.length() > 0) {
            m_StatsLog = LogManagerFactory.get().find(m_LogName);
         }
      }

      if (m_StatsLog != null) {

         // post to the log file
         m_LogFileBaseName =
            Msg.def.get(Msg.msgServerStatsNACN);

         // not used...
         m_LogDir = null;

         if (s_Log.canLogInfo()) {

            Logger lg = m_StatsLog.getLogger();
            Formatter frm = lg.getFormatter();

            String msg = Msg.def.get(Msg.msgServerStatsInited2CN,
                                     getName(),
                                     m_StatsLog.getLogLevel().toString(),
                                     lg.getClass().getName(),
                                     frm.getClass().getName(),
                                     String.valueOf(getPeriod() / 1000L)
               );
            s_Log.info(msg);
         }
      }
      else {
         // post to a file
         String logDir = (String) settings.get(LOGDIR_KEY);
         if (logDir == null || logDir.trim().length() == 0) {
            logDir = System.getProperty("java.io.tmpdir");
         }
         m_LogDir = new File(logDir);
         // Only existence is checked here; a failure to write surfaces later as a logged error in
         // doSerialScheduledTask.
         if (!m_LogDir.exists()) {
            String msg = Msg.def.get(Msg.expServerStatsLogDirMissingCN,
                                     getName(),
                                     m_LogDir.toString());
            throw new ManagementException(msg);
         }

         // The setting must hold an Integer object; any other type fails this cast with
         // ClassCastException.
         Integer rolloverMegaBytesObj = (Integer)
            settings.get(ROLLOVER_MEGABYTES_KEY);

         if (rolloverMegaBytesObj != null) {
            m_RolloverMegaBytes = rolloverMegaBytesObj;
         }

         String nodeName =
            AppServerInfoFactory.get().getNodeName();

         // The construction time in milliseconds keeps each instance's files apart, giving names
         // like nodeName_ApmServerStats_millis_0.txt.
         m_LogFileBaseName =
            nodeName+"_ApmServerStats_"+System.currentTimeMillis()+"_";

         if (s_Log.canLogInfo()) {
            String msg = Msg.def.get(Msg.msgServerStatsInitedCN,
                                     getName(),
                                     m_LogDir.toString(),
                                     m_LogFileBaseName,
                                     String.valueOf(getPeriod() / 1000L),
                                     String.valueOf(m_RolloverMegaBytes)
               );
            s_Log.info(msg);
         }
      }
   }

   @Override
   public void register() throws ManagementException {

      try {
         // A second registration fails because the factory accepts only one instance.
         ServerStatisticsFactory.set(this);
      }
      catch (SingletonAlreadySetException e) {
         throw new ManagementException(e.getMessage(), e);
      }
   }

   /**
    * Show the current statistics
    */
   @Override
   public String showStatistics () {

      // The report is built in memory; toString decodes it with the platform default charset.
      ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);

      PrintStream rpt =
         new PrintStream(bos);

      dumpStatistics(rpt);

      String retval = bos.toString();

      return retval;
   }

   private void dumpStatistics (PrintStream rpt) {

      // One context is shared by every reporter in a dump and also supplies the header's date
      // format.
      StatisticsContext context = new StatisticsContext();

      DateFormat dateFormat =
         context.getDateFormat();

      // print the header
      rpt.print(Msg.def
                .get(Msg.serviceStatisticsCN, dateFormat.format(new Date()),
                     "" + getIterationCount()));

      int n = m_StatisticsReporters.size();

      for (int i = 0; i < n; i++) {

         StatisticsReporter sh =
            (StatisticsReporter)m_StatisticsReporters.get(i);
         // Reporters switched off with the none level contribute neither a header nor statistics.
         if (sh.getStatisticsLevel() == StatisticsLevel.noneCN) {
            continue;
         }

         String header =
            Msg.def.get(Msg.serviceStatisticsEntryCN, sh.getName());
         rpt.print(header);
         sh.addStatistics(rpt, context);
      }

      rpt.flush();
   }

   /**
    * Only reporters already added are changed; ones added later keep their own level.
    */
   public void setStatisticsLevel (StatisticsLevel newLevel) {

      int n = m_StatisticsReporters.size();
      for (int i = 0; i < n; i++) {

         StatisticsReporter sh =
            (StatisticsReporter)m_StatisticsReporters.get(i);
         sh.setStatisticsLevel(newLevel);
      }
   }

   public void setStatisticsReporters (List handlers) {

      // Adds to the existing list rather than replacing it, so passing the same reporters twice
      // lists them twice.
      m_StatisticsReporters.addAll(handlers);

      Collections.sort(m_StatisticsReporters, new Comparator() {
         @Override
         public int compare (Object o1, Object o2) {

            StatisticsReporter s1 =
               (StatisticsReporter)o1;
            StatisticsReporter s2 =
               (StatisticsReporter)o2;
            return (s1.getName()).compareTo(s2.getName());
         }
      });
   }

   @Override
   protected void doSerialScheduledTask () {

      if (m_StatsLog == null) {

         File file = makeLogFile();

         if (file.exists()) {

            // The size is checked before writing, so a file can exceed the limit by one report
            // before the next run moves on.
            if (file.length() / 1000 / 1000 > m_RolloverMegaBytes) {

               m_RolloverCounter++;
               file = makeLogFile();
            }
         }

         try {

            // Append mode lets successive runs accumulate in the same file until rollover.
            FileOutputStream fos =
               new FileOutputStream(file, true);

            BufferedOutputStream bos =
               new BufferedOutputStream(fos);

            PrintStream rpt =
               new PrintStream(bos);

            try {
               dumpStatistics(rpt);
            }
            finally {
               // Closing the PrintStream also closes the buffered and file streams beneath it.
               rpt.close();
            }
         }
         catch (Exception e) {

            // Failures are logged and not rethrown, so a bad run does not stop later scheduled
            // runs.
            if (s_Log.canLogError()) {

               String msg = Msg.def.get(Msg.errServerStatsLoggingFailedCN,
                                        file.toString());
               s_Log.error(msg, e);
            }
         }
      }
      else {

         m_StatsLog.getLogger().log(m_StatsLog.getLogLevel(), showStatistics(),
                                    null, false);
      }
   }

   private File makeLogFile () {
      return new File(m_LogDir, m_LogFileBaseName+m_RolloverCounter+".txt");
   }

   /**
    * Appends value padded with tabs to fill tabStops columns of TABWIDTH, or with tabStops -1
    * appends it followed by a newline. With tabStops 2, "abc" (length 3) gets two tabs while a
    * length-10 value gets one; a null value is written as "null".
    */
   public static void printField (StringBuffer buf, String value, int tabStops) {
      value = String.valueOf(value);
      if (tabStops == -1) {
         buf.append(value);
         buf.append("\n");
         return;
      }

      // Truncating to one less than the column width leaves room for at least one tab, e.g. 15
      // characters for two stops.
      int maxLen = tabStops * TABWIDTH - 1;
      if (value.length() > maxLen) {
         value = value.substring(0, maxLen);
      }
      int len = value.length();
      buf.append(value);
      for (int i = tabStops; i >= 1; i--) {
         if (len < i * TABWIDTH) {
            buf.append("\t");
         }
      }
   }
}
