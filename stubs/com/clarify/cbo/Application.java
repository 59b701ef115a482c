package com.clarify.cbo;

/**
 * Stand-in for the application object of the CRM business-object API (a host
 * program that is not available here). It holds no CRM state: initialize and
 * release have nothing to set up or free, traceAlways writes the trace line to
 * standard output, and the sessions it creates are those of the Session stand-in.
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

  public Session createSession()
  {
    return new Session(this);
  }

  public Session createSessionFromTicket(String asmTicket)
  {
    return new Session(this, asmTicket);
  }
}
