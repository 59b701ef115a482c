package mellano.epi.management;

import java.io.PrintStream;

/**
 * Interface that provides functionality for reporting about statistics
 * about a Serviceable that supports the ability to report on its status.
 * 
 */
public interface StatisticsReporter extends Configurable {
    
    /**
     * The configuration string for statistics level
     */
    public static final String statsLevelTagCN = "StatisticsLevel";
    
  /**
   * Add the statistics in a user-friendly format.
   * @param out The stream to write to
   * @param context The context for the command
   */
  void addStatistics(PrintStream out, StatisticsContext context);

  /**
   * Sets level for generating statistics messages
   * @param newLevel The statistics level
   */
  void setStatisticsLevel(StatisticsLevel newLevel);

    /**
     * Gets generating statistics messages level
     * @return the statistics level
     */
  StatisticsLevel getStatisticsLevel();

}
