/*
 * Servlet that starts the managed services in init and stops them in destroy. It hands both steps
 * to a StartupHelper built from the servlet's init parameters.
 */
package mellano.epi.management;

import mellano.epi.error.EpiIllegalStateException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;

/**
 * This servlet is called during servlet startup to initialize services.<br>
 * Usage Sequence:<br>
 * 1. Add this servlet to your startup sequence<br>
 * 2. Configure EPI managed sevices in ManagerService.cfg file<br>
 */
public class ManagementInitServlet extends HttpServlet
{
  static final long serialVersionUID = -376920445267629105L;

  /**
   * Created in init and used again in destroy, so both calls must reach the same helper.
   */
  private transient StartupHelper m_StartupHelper;

  public void init(ServletConfig config)
  {
    // Each parameter is passed on as read, so a parameter that is not configured reaches
    // StartupInfo as null.
    String mgmtInitJndi = config.getInitParameter("bean-jndi");
    String nodeName = config.getInitParameter("node-name");
    String abortClassName = config.getInitParameter("abort-class-name");
    String stringMatcherFactoryClassName = config.getInitParameter("string-matcher-factory-class-name");
    String deploymentName = config.getInitParameter("deployment-name");

    StartupInfo info = new StartupInfo(mgmtInitJndi, nodeName, abortClassName, stringMatcherFactoryClassName, deploymentName);

    m_StartupHelper = new StartupHelper(info);

    // Startup runs inside init, so the servlet does not finish initializing until the helper's
    // startup returns.
    m_StartupHelper.startup();
  }

  public void destroy()
  {
    m_StartupHelper.shutdown();
  }

  /**
   * Serialization throws in both directions, so the servlet is never written or restored.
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

}
