package mellano.epi.management;

import java.io.PrintStream;

/**
 * Interface that provides functionality for reporting about statistics.
 *
 * 
 */
public interface StatisticsHandler extends Configurable {
  /**
   * Add the statistics in a user-friendly format.
   * @param out The stream to write to
   * @param context The context for the command
   */
  void addStatistics(PrintStream out, StatisticsContext context);
} // end interface StatisticsHandler
