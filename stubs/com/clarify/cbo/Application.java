package com.clarify.cbo;

/**
 * Stand-in for the application object of the CRM business-object API (a host
 * program that is not available here). It holds no CRM state: initialize and
 * release have nothing to set up or free, and traceAlways writes the trace line
 * to standard output.
 */
public class Application
{
  public void initialize()
  {
  }

  /**
   * Writes one line to the trace; the flag is ignored.
   */
  public void traceAlways(String msg, boolean flag)
  {
    System.out.println(msg);
  }

  public void release()
  {
  }
}
