package mellano.epi.session;

import mellano.epi.management.ManagementException;
import mellano.epi.management.Schedulable;
import mellano.epi.management.SessionInfo;
import mellano.epi.management.StatisticsReporterMBean;

/**
 * Management view of the session manager. It adds session counts, timeout, interruption policy and
 * diagnostics to the scheduling and statistics contracts it extends.
 */
public interface SessionManagerClsMBean extends Schedulable, StatisticsReporterMBean
{
  int getStatelessSessionCount();

  int getActiveStatefulSessionCount();

  int getPassiveStatefulSessionCount();

  int getMessageDrivenCount();

  int getStandaloneCount();

  int getTotalSessionCount();

  int getMaximumSessionBeans();

  int getCurrentSessionBeanCount();

  String getUserContextClass();

  void setUserContextClass(String className) throws ManagementException;

  int getSessionTimeout();

  void setSessionTimeout(int timeout);

  String displayAllSessions();

  /**
   * removeSession and showLocks throw InvalidSessionIdException when the id names no session.
   */
  void removeSession(int sessionId) throws InvalidSessionIdException;

  String showLocks(int sessionId) throws InvalidSessionIdException;

  void removeInactiveSessions();
  
  SessionInfo[] ___EPI___getSessions(String userName) throws EpiSessionException;

   /**
   * This method will interrupt running business logic of the given session.
   * @param sessionId The session you wish to interrupt
   * @return true if attempt was made to interrupt session, false if session is not interruptable at this time
   * @throws EpiSessionException for invalid session id
   * @see #getThreadInterruptionPolicy
   * @see #setThreadInterruptionPolicy
   */    
  boolean interruptSession(int sessionId) throws EpiSessionException;
  
  /**
  * @return Policy for interrupting session
  * @see #interruptSession
  * @see #setThreadInterruptionPolicy
  */  
  String getThreadInterruptionPolicy();
  
  /**
  * Allows user to set policy for interrupting session.
  * @param policy The policy you wish to use. 
  * @see #interruptSession
  * @see #getThreadInterruptionPolicy
  */  
  void setThreadInterruptionPolicy(String policy);

  String showStackTracesAtAllSessionCreations();

  String showStackTraceAtSessionCreation(int sessionId) throws InvalidSessionIdException;

  /**
   * Read-only here; this interface offers no setter for the refresh interval.
   */
  int getSecondsBetweenDataDictionaryRefresh();
}
