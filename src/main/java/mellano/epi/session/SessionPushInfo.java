package mellano.epi.session;

/**
 * Options to fine tune pushing sessions to the local thread.
 */
public class SessionPushInfo
{
    
  /**
   * This field describes regular behavior. 
   */
  public final static SessionPushInfo NORMAL = new SessionPushInfo();

  /**
   * Defaults: shutdown is not ignored, a session manager is expected, EJB credentials are applied
   * and waiting is allowed.
   */
  private boolean m_IgnoreShutdown;
  private boolean m_ExpectingNoSessionManager;
  private boolean m_applyEjbCredentials = true;
  private boolean m_NoWait = false;
  
  /**
   * Indicates whether the sessions should be pushed even 
   * if the server is in shutdown.
   */
  public boolean isIgnoreShutdown() { return m_IgnoreShutdown; }  
  
  /**
   * Indicates whether session should be obtained without waiting for it.
   * @return false normally, or whatever was set by 
   * {@linkplain #setNoWaitForSession} 
   */  
  public boolean isNoWaitForSession() { return m_NoWait; }  

  /**
   * Defines whether the sessions should be pushed even 
   * if the server is in shutdown.
   * @param ignoreShutdown
   * @return this object for sequential operations
   * @see #isIgnoreShutdown
   */  
  public SessionPushInfo setIgnoreShutdown( boolean ignoreShutdown)
  {
    // Setters change this object in place. Calling one on the shared NORMAL instance changes
    // behavior for every caller using it, so build a new instance instead.
    m_IgnoreShutdown = ignoreShutdown;
    return this;
  }
  
  /** Defines whether session should be obtained without waiting for it.
   * @param noWait 
   * @return this object for sequential operations
   */
  public SessionPushInfo setNoWaitForSession( boolean noWait)
  {    
    m_NoWait = noWait;
    return this;
  }
  
  /**
   * Reports the flag set through setExpectingNoSessionManager; false by default.
   */
  public boolean isExpectingNoSessionManager() { return m_ExpectingNoSessionManager; }
  
  public SessionPushInfo setExpectingNoSessionManager( boolean expectingNoSessionMgr)
  {
    m_ExpectingNoSessionManager = expectingNoSessionMgr;
    return this;
  }  
  
  public boolean isApplyEjbCredentials() { return m_applyEjbCredentials; }
  
  public SessionPushInfo setApplyEjbCredentials( boolean applyEjbCredentials)
  {
    m_applyEjbCredentials = applyEjbCredentials;
    return this;
  }    
}
