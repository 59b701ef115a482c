/*
 * Runs container startup and shutdown. startup first asks an optional decider class whether to
 * abort; otherwise it looks up the management home by the JNDI name in StartupInfo, narrows it,
 * creates a ManagementInit and passes the startup info to it. The created ManagementInit is kept
 * so that a later shutdown call can shut it down and remove it. shutdown does nothing if startup
 * was aborted, and only logs if no ManagementInit exists.
 */
package mellano.epi.management;

import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.error.EpiRuntimeException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.ResourceUtil;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

class StartupHelper {
  private static final Log s_Log = LogManagerFactory.get().find(StartupHelper.class);
  
  private ManagementInit m_MgmtInit;
  private StartupInfo m_StartupInfo;
  private boolean m_startupWasAborted;

  // init parameter keys
  static final String INIT_BEAN_JNDI_KEY                    = "bean-jndi";
  static final String INIT_NODE_NAME                        = "node-name";
  static final String INIT_DEPLOYMENT_NAME                  = "deployment-name";
  static final String INIT_ABORT_CLASS_NAME                 = "abort-class-name";
  static final String INIT_STRING_MATCHER_FACTORY_CLASS_NAME = "string-matcher-factory-class-name";
  
  StartupHelper(StartupInfo info) {
    m_StartupInfo = info;
  }
  
  void startup() {
    s_Log.info(Msg.def.get(Msg.MSG_000105_STARTING_ALL_SERVICES));
    // The flag is kept so that shutdown skips its work when startup never ran.
    m_startupWasAborted = shouldAbort(m_StartupInfo);
    if(!m_startupWasAborted) {
      Context ctx = null;
      try {
        ctx = new InitialContext();
        java.lang.Object managHome = 
            ctx.lookup(m_StartupInfo.getMgmtJndiName());
        ManagementInitHome home = 
        (ManagementInitHome) PortableRemoteObject.narrow(managHome, ManagementInitHome.class);
        m_MgmtInit = home.create();
        m_MgmtInit.startup(m_StartupInfo);
      } catch(Throwable t) {
        // Report on the error stream before rethrowing
        System.err.println(Msg.def.get(Msg.MSG_000017_SERVICE_STARTUP_ERROR));
        t.printStackTrace(System.err);
        // Every failure is wrapped in one unchecked exception; if only m_MgmtInit.startup threw,
        // m_MgmtInit is already set, and shutdown will still use it.
        throw new EpiRuntimeException(
            Msg.def.get(Msg.MSG_000017_SERVICE_STARTUP_ERROR), t);
      } finally {
        // Runs whether or not the lookup succeeded; ctx is still null if the InitialContext
        // constructor threw.
        ResourceUtil.close(ctx);
      }
    }
  }

  void shutdown() {
    if(m_startupWasAborted)
      return;
    try {
      s_Log.info(Msg.def.get(Msg.MSG_000102_SHUTTING_DOWN_ALL_SERVICES));
      if(m_MgmtInit != null) {
        m_MgmtInit.shutdown();
        // The bean is kept from startup for this call and removed only now.
        m_MgmtInit.remove();
        m_MgmtInit = null;
      }
    } catch(Exception e) {
      // Errors are printed, not rethrown; if shutdown throws, remove is skipped and m_MgmtInit
      // stays set.
      System.err.println(Msg.def.get(Msg.MSG_000013_SERVICE_SHUTDOWN_ERROR));
      e.printStackTrace(System.err);
    }
  }

  /**
   * Any failure to load, create, cast or ask the decider becomes EpiIllegalStateException, so a
   * broken decider stops startup rather than reading as false.
   */
  private boolean shouldAbort(StartupInfo startupInfo) {
    String abortClassName = startupInfo.getAbortClassName();
    if(abortClassName != null) {
      Class abortClass;
      try {
        abortClass = Class.forName(abortClassName);
        StartupAbortDecider abortDecider;
        abortDecider = (StartupAbortDecider)abortClass.newInstance();
        if(! abortDecider.shouldAbort()) return false;
        String m = Msg.def.get(Msg.MSG_000097_ABORTING_STARTUP_BY_REQUEST,abortClassName);
        s_Log.info(m);
        return true;
      } catch(Throwable t) {
        String msg = Msg.def.get(Msg.MSG_000032_CANNOT_FIGURE_OUT_ABORT_DECISION_FROM_CLASS,
            abortClassName);
        throw new EpiIllegalStateException(msg,t);
      }
    } else {
      return false;
    }
  }
  
}
