/*
 * Stateless session bean that starts and stops the managed services. startup binds the EJB
 * context, creates a session for the caller and applies the optional string matcher factory and
 * deployment name. It then starts services through a new Bootstrap unless they are already
 * started. shutdown stops them through the Bootstrap held by BootstrapFactory. Both end by
 * terminating any current session and unbinding the EJB context, whatever happened before.
 */
package mellano.epi.management;

import mellano.epi.configuration.processor.StringMatcherFactory;
import mellano.epi.error.EpiIllegalStateException;
import mellano.epi.error.EpiRuntimeException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.EpiStatelessSessionBean;
import mellano.epi.session.InvalidSessionIdException;
import mellano.epi.util.Sys;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.ejb.SessionContext;

/**
 * This session is called to startup/shutdown Systems.<br>
 */
public class ManagementInitBean extends EpiStatelessSessionBean
{
  private static final Log log = LogManagerFactory.get().find(ManagementInitBean.class);

  static final long serialVersionUID = 2784335416869893088L;

  public void startup(StartupInfo startupInfo)
  {
    SessionContext sessCtx = getSessionContext();
    EpiSessionContext gsc = null;
    try
    {
      // Bound inside the try, so the finally below unbinds it even when a later step fails.
      EpiSessionContext.setEJBContext(sessCtx);
      gsc = EpiSessionContext.create(sessCtx.getCallerPrincipal().getName());
      gsc.setCurrentSession();

      if (Sys.isUnofficialRelease())
      {
        log.info("\n" + Sys.getUnofficialReleaseMsg() + "\n");
      }

      // Installed before any services start; an unusable class name aborts the whole startup.
      installStringMatcherFactory(startupInfo);

      // if deployment name is defined in startup info - use it to override the deployment name
      overrideDeploymentName(startupInfo);

      // A repeated startup call does not start services twice, though it still applies the matcher
      // factory and deployment name.
      if (!Bootstrap.isStarted(false))
      {
        log.info(Msg.def.get(Msg.staStartingServicesCN, Sys.getProperty("epi.version"), Sys.getProperty("epi.build.date")));
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.setNodeName(startupInfo.getNodeName());
        // When auto-start is off, the Bootstrap is created and given the node name, but no
        // services are started.
        if (bootstrap.isAutoStartServices())
          bootstrap.startServices(sessCtx);
      }
    }
    catch (Throwable t)
    {
      // Reports on stderr as well as in the log, then rethrows so the caller sees that startup
      // failed; catching Throwable also covers errors such as class loading failures.
      System.err.println(Msg.def.get(Msg.errServicesFailedCN, t.toString()));
      t.printStackTrace(System.err);
      log.info(Msg.def.get(Msg.expSeeStderrCN));
      throw new EpiRuntimeException(Msg.def.get(Msg.errServicesFailedCN, t.toString()), t);
    }
    finally
    {
      try
      {
        // A failed termination is only printed, and the inner finally unbinds the EJB context
        // either way.
        if (EpiSessionContext.isSessionSet())
          EpiSessionContext.getCurrentSession().terminate();
      }
      catch (InvalidSessionIdException e)
      {
        System.out.println(Msg.def.get(Msg.startupErrorCN, e.getMessage()));
      }
      finally
      {
        EpiSessionContext.unsetEJBContext();
      }
    }
  }

  /**
   * Shuts EPI services down in an orderly manner.
   */
  public void shutdown()
  {
    EpiSessionContext gsc = null;
    try
    {
      // Creates a session and stops services only when they were started; otherwise nothing
      // happens before the cleanup.
      if (Bootstrap.isStarted(false))
      {
        EpiSessionContext.setEJBContext(getSessionContext());
        gsc = EpiSessionContext.create();
        gsc.setCurrentSession();

        // Unlike startup, an Exception from stopping services is logged and not rethrown.
        BootstrapFactory.get().stopServices(ShutdownType.applicationCN);
      }
    }
    catch (Exception e)
    {
      if (log.canLogError())
        log.error(Msg.def.get(Msg.shutdownErrorCN, e.getMessage()), e);
    }
    finally
    {
      try
      {
        if (EpiSessionContext.isSessionSet())
          EpiSessionContext.getCurrentSession().terminate();
      }
      catch (InvalidSessionIdException e)
      {
        if (log.canLogDebug())
          log.debug(Msg.def.get(Msg.shutdownErrorCN, e.getMessage()), e);
      }
      finally
      {
        EpiSessionContext.unsetEJBContext();
      }
    }
  }

  /**
   * Serialization is refused in both directions by throwing, so an instance is never written or
   * restored.
   */
  private void writeObject(java.io.ObjectOutputStream out)
    throws IOException
  {
    throw new EpiIllegalStateException(Msg.def.get(Msg.expClassNotSerializableCN, getClass().getName()));
  }

  private void readObject(java.io.ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    throw new EpiIllegalStateException(Msg.def.get(Msg.expClassNotSerializableCN, getClass().getName()));
  }

  public void ejbActivate()
  {
  }
  public void ejbCreate()
  {
  }

  /**
   * A null class name leaves the current factory in place.
   */
  private void installStringMatcherFactory(StartupInfo startupInfo)
  {
    String stringMatcherFactoryClassName = startupInfo.getStringMatcherFactoryClassName();
    if (stringMatcherFactoryClassName != null)
    {
      try
      {
        // The class needs an accessible no-argument constructor and must extend
        // StringMatcherFactory; any failure, including the cast, becomes an
        // EpiIllegalStateException naming the class.
        Class factoryClass = Class.forName(stringMatcherFactoryClassName);
        StringMatcherFactory factory = (StringMatcherFactory) factoryClass.newInstance();
        StringMatcherFactory.setFactory(factory);
      }
      catch (Throwable t)
      {
        String msg = Msg.def.get(Msg.expFailedToLoadStringMatcherClassCN, stringMatcherFactoryClassName);
        throw new EpiIllegalStateException(msg, t);
      }
    }
  }

  private void overrideDeploymentName(StartupInfo startupInfo)
  {
    String depName = startupInfo.getDeploymentName();
    // A null name leaves the current deployment name unchanged.
    if (depName != null)
      Bootstrap.setDeploymentName(depName);
  }
}
