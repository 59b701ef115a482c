package mellano.epi.management;

/**
 * Interface that provides functionality for reporting about statistics
 * about a Serviceable that supports the ability to report on its status.
 * 
 */
public interface StatisticsReporterMBean {
    
 /**
   * Get the statistics in a user-friendly format.
   * @param detailed Whether to show additional detail in the report,
   * or if the default 'summary' report is sufficient.
   * @return the statistics
   */
  String getStatistics(boolean detailed);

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
